/*
 * Caffeine loader for the id-keyed player cache. It reads the players row and its settings rows
 * and maps them through the service. It then hands each real player back to the service, which
 * also puts it into the name cache. Ids with no row come back as ABSENT, so the miss is cached
 * too.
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

public class PlayerServiceIdCacheLoader implements CacheLoader<Integer, PlayerData> {
    private final DefaultPlayerService playerService;

    public PlayerServiceIdCacheLoader(DefaultPlayerService playerService) {
        this.playerService = playerService;
    }

    @Nullable
    @Override
    public PlayerData load(@NonNull Integer playerId) throws Exception {
        Record record = SQL.getJooq().fetchOne("SELECT * FROM `players` WHERE `id` = ?",
                playerId
        );
        if (record == null) return DefaultPlayerService.ABSENT;
        PlayerData playerData = playerService.recordToPlayerData(record);

        Result<Record> records = SQL.getJooq().fetch("SELECT * FROM `players_settings` WHERE `player_id` = ?", playerId);
        for (Record rec : records) {
            int optionId = rec.get("setting_id", Integer.class);
            String value = rec.get("value", String.class);
            System.out.println(" 1 Устанавливаем настройку `" + optionId + "`: " + value);
            playerData.setSetting(optionId, value);
        }

        // The cross-fill runs asynchronously, so the name cache may only get this player after the
        // method returns.
        playerService.updateNameCache(Collections.singleton(playerData));
        return playerData;
    }

    @NonNull
    public Map<Integer, PlayerData> loadAll(Iterable<? extends Integer> keys) throws Exception {
        Collection<Integer> playerIds;
        // A Collection is used as it is; any other Iterable is copied first, because the ids are
        // walked twice, once for the query and once to fill in misses.
        if (keys instanceof Collection) {
            playerIds = (Collection<Integer>)keys;
        } else {
            playerIds = new ArrayList<>();
            Iterables.addAll(playerIds, keys);
        }

        Result<Record> playersResult = SQL.getJooq().fetch("SELECT * FROM `players` WHERE `id` IN (?)",
                DSL.list(Collections2.transform(playerIds, id -> DSL.val(id)))
        );

        Map<Integer, PlayerData> result = playersResult.intoMap(
                (record -> record.get("id", int.class)),
                playerService::recordToPlayerData
        );
        // Settings are loaded before misses are filled in, so the ABSENT sentinel never reaches
        // loadSettings.
        playerService.loadSettings(result.values());

        // Every requested id gets an entry. For ids 1 and 2 with only 1 found, the result is {1:
        // player, 2: ABSENT}.
        playerIds.forEach((i) -> {
            result.computeIfAbsent(i, (k) -> DefaultPlayerService.ABSENT);
        });

        playerService.updateNameCache(result.values());
        return result;
    }
}
