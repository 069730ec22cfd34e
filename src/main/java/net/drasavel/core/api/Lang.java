package net.drasavel.core.api;

public enum Lang {
    RU, EN;

    private static final Lang[] VALUES = values();

    public static Lang[] getValues() {
        return VALUES;
    }

    /**
     * The language stored as this index in players.lang.
     */
    public static Lang indexOf(int index) {
        return VALUES[index];
    }
}
