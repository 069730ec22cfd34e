package net.drasavel.core.api;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface PlayerService {

    @Nullable PlayerData getPlayer(String playerName);

    @Nullable PlayerData getPlayer(int playerId);

    void removeCache(int playerId);

    void removeCache(String playerName);

    /**
     * Every requested id is a key; an unknown one maps to null.
     */
    Map<Integer, PlayerData> getPlayers(Collection<Integer> playerIds);

    List<PlayerData> getPlayersByIp(String ip);

    List<PlayerData> getPlayersByStartsWithName(String prefix, int limit);
}
