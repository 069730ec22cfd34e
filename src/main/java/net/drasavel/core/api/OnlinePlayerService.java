/*
 * Looks up online players by id, singly or many at once, with bulk results given as maps keyed by
 * player id.
 */
package net.drasavel.core.api;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface OnlinePlayerService {

    @Nullable OnlinePlayer getPlayer(int playerId);

    Map<Integer, OnlinePlayer> getPlayers(Collection<Integer> playerIds);

    Map<Integer, OnlinePlayer> getAllPlayers();
}
