/*
 * Skin error raised when requests for a name come too often.
 */
package net.drasavel.core.api;

public class TooManyRequestSkinException extends SkinException {

    public TooManyRequestSkinException(String name) {
        super("слишком много запросов: " + name);
    }
}
