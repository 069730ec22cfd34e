package net.drasavel.core.util;

public final class Try {

    public interface Action {
        void run() throws Exception;
    }

    public interface Supplier<T> {
        T get() throws Exception;
    }

    /**
     * Runs the action and drops whatever it throws.
     */
    public static void ignore(Action action) {
        try {
            action.run();
        } catch (Exception ignored) {
        }
    }

    /**
     * The supplier's value, or the fallback when it throws.
     */
    public static <T> T ignore(Supplier<T> supplier, T fallback) {
        try {
            return supplier.get();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private Try() {
        throw new UnsupportedOperationException();
    }
}
