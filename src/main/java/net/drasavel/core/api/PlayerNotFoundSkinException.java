/*
 * Skin error raised when the named player is not found.
 */
package net.drasavel.core.api;

public class PlayerNotFoundSkinException extends SkinException {

    public PlayerNotFoundSkinException(String name) {
        super("игрок не найден: " + name);
    }
}
