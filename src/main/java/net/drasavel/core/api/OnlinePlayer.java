/*
 * Immutable value joining player data with its proxy and game server names.
 */
package net.drasavel.core.api;

import lombok.Value;

@Value
public class OnlinePlayer {

    PlayerData playerData;
    String bungeeServerName;
    String bukkitServerName;
}
