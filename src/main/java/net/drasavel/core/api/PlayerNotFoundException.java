/*
 * Checked exception whose message is the player that was not found.
 */
package net.drasavel.core.api;

public class PlayerNotFoundException extends Exception {

    public PlayerNotFoundException(String player) {
        super(player);
    }
}
