package net.drasavel.core.util;

public final class ChatComponentUtils {

    /**
     * Drops each colour code: '§' and the one character after it.
     */
    public static String removeColors(String text) {
        return text.replaceAll("§.", "");
    }

    private ChatComponentUtils() {
        throw new UnsupportedOperationException();
    }
}
