/*
 * Caffeine loader for the name-keyed player cache. It finds the players row by name, then fetches
 * settings by the id from that row. Each real player is handed to the service, which also caches
 * it under its id. Names with no row return ABSENT so repeat misses stay cached.
 */
package net.drasavel.core.service.player;

import com.github.benmanes.caffeine.cache.CacheLoader;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.SQL;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.jooq.Record;
import org.jooq.Result;
import org.jooq.impl.DSL;

public class PlayerServiceNameCacheLoader implements CacheLoader<String, PlayerData> {
    private final DefaultPlayerService playerService;

    public PlayerServiceNameCacheLoader(DefaultPlayerService playerService) {
        this.playerService = playerService;
    }

    @Nullable
    @Override
    public PlayerData load(@NonNull String playerName) throws Exception {
        Record record = SQL.getJooq().fetchOne("SELECT * FROM `players` WHERE `name` = ?",
                playerName
        );

        if (record == null) return DefaultPlayerService.ABSENT;

        PlayerData playerData = playerService.recordToPlayerData(record);
        // players_settings is filtered by player id, so the name lookup has to resolve the id
        // first.
        int playerId = playerData.getId();
        Result<Record> records = SQL.getJooq().fetch("SELECT * FROM `players_settings` WHERE `player_id` = ?", playerId);
        for (Record rec : records) {
            int optionId = rec.get("setting_id", Integer.class);
            String value = rec.get("value", String.class);
            System.out.println(" 2 Устанавливаем настройку `" + optionId + "`: " + value);
            playerData.setSetting(optionId, value);
        }

        // Copies the player into the id cache on another thread; nothing here waits for that to
        // finish.
        playerService.updateIdCache(Collections.singleton(playerData));
        return playerData;

    }

    @NonNull
    public Map<String, PlayerData> loadAll(@NonNull Iterable<? extends String> keys) throws Exception {
        Collection<String> playerNames;
        // Non-Collection iterables are copied, because the names are read twice: once to build the
        // IN list and once to fill in misses.
        if (keys instanceof Collection) {
            playerNames = (Collection<String>) keys;
        } else {
            playerNames = new ArrayList<>();
            Iterables.addAll(playerNames, keys);
        }

        Result<Record> playersResult = SQL.getJooq().fetch("SELECT * FROM `players` WHERE `name` IN (?)",
                DSL.list(Collections2.transform(playerNames, name -> DSL.val(name)))
        );

        Map<String, PlayerData> result = playersResult.intoMap(
                record -> record.get("name", String.class),
                playerService::recordToPlayerData
        );
        // Must run before the ABSENT fill below, so settings are only set on real players.
        playerService.loadSettings(result.values());

        // Every requested name gets an entry. Asking for "a" and "b" when only "a" exists yields
        // {a: player, b: ABSENT}.
        playerNames.forEach((i) -> {
            result.computeIfAbsent(i, (k) -> DefaultPlayerService.ABSENT);
        });

        playerService.updateIdCache(result.values());
        return result;
    }
}
