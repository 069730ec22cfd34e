/*
 * Unchecked base of the skin errors, carrying only a message.
 */
package net.drasavel.core.api;

public class SkinException extends RuntimeException {

    public SkinException(String message) {
        super(message);
    }
}
