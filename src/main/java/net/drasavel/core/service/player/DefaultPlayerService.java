/*
 * Reads players from the `players` table through two Caffeine caches, one keyed by name and one by
 * id. Each cache has its own loader, and each loader copies every real player it loads into the
 * other cache. Unknown players are cached as the shared ABSENT sentinel, and the cache getters
 * pass results through transformAbsent, so callers see null instead. At startup the option table
 * is read into an id-to-key map that the setting name lookups use.
 */
package net.drasavel.core.service.player;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.PlayerService;
import net.drasavel.core.api.SQL;

import org.jetbrains.annotations.NotNull;
import org.jooq.Record;
import org.jooq.Result;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Service;

@Service
public class DefaultPlayerService implements PlayerService {

    /**
     * Set in onEnable; getInstance returns null until Spring has run that callback.
     */
    private static DefaultPlayerService instance;

    /**
     * Sentinel for a player that does not exist. A Caffeine loader that returns null leaves
     * nothing cached, so the loaders return this instead, and the miss stays cached until it
     * expires.
     */
    public final static PlayerData ABSENT = new PlayerData();
    /**
     * Holds at most 5,000 entries, each dropped 5 minutes after it was written. A cross-fill put
     * from the id loader counts as a write and restarts that timer.
     */
    private final LoadingCache<String, PlayerData> cacheNames = Caffeine.newBuilder()
            .maximumSize(5_000)
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .build(new PlayerServiceNameCacheLoader(this));
    private final LoadingCache<Integer, PlayerData> cacheIds = Caffeine.newBuilder()
            .maximumSize(5_000)
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .build(new PlayerServiceIdCacheLoader(this));
    /**
     * Maps option id to option key. It is filled once in onEnable and not refreshed after that.
     */
    private final HashMap<Integer, String> settings = new HashMap<>();


    @PostConstruct
    private void onEnable() {
        instance = this;
        Result<Record> records = SQL.getJooq().fetch("SELECT * FROM `players_settings_option`");
        records.forEach(rec->{
            int optionId = rec.get("id", Integer.class);
            String optionKey = rec.get("key", String.class);
            settings.put(optionId, optionKey);
        });

    }


    /**
     * Получить игрока по его нику
     *
     * @param playerName Ник игрока
     */
    @Override
    public PlayerData getPlayer(String playerName) {
        return transformAbsent(cacheNames.get(playerName));
    }

    /**
     * Удалить кеш игрока по его ID
     *
     * @param playerId ID игрока
     */
    @Override
    public void removeCache(int playerId) {
        // The entry is read before it is invalidated so the name is still known and the matching
        // name entry can be evicted too. getIfPresent never loads from the database. When the id
        // entry is missing or ABSENT, the name cache is left untouched.
        PlayerData playerData = transformAbsent(cacheIds.getIfPresent(playerId));
        cacheIds.invalidate(playerId);

        if (playerData != null) {
            cacheNames.invalidate(playerData.getName());
        }
    }

    /**
     * Удалить кеш игрока по его нику
     *
     * @param playerName Ник
     */
    @Override
    public void removeCache(String playerName) {
        // Same as removeCache(int), but here the cached record supplies the id to evict from the
        // other cache.
        PlayerData playerData = transformAbsent(cacheNames.getIfPresent(playerName));
        cacheNames.invalidate(playerName);

        if (playerData != null) {
            cacheIds.invalidate(playerData.getId());
        }
    }

    /**
     * Получить игрока по его ID
     *
     * @param playerId ID Игрока
     */
    @Override
    public PlayerData getPlayer(int playerId) {
        return transformAbsent(cacheIds.get(playerId));
    }

    public void updateNameCache(Collection<PlayerData> players) {
        // Runs off the calling thread. ABSENT is dropped because the sentinel has no real name to
        // key it by.
        AsyncScheduler.run(() -> {
            players.stream()
                    .map(DefaultPlayerService::transformAbsent)
                    .filter(Objects::nonNull)
                    .forEach((player) -> cacheNames.put(player.getName(), player));
        });
    }

    public void updateIdCache(Collection<PlayerData> players) {
        AsyncScheduler.run(() -> {
            players.stream()
                    .map(DefaultPlayerService::transformAbsent)
                    .filter(Objects::nonNull)
                    .forEach((player) -> cacheIds.put(player.getId(), player));
        });
    }

    /**
     * Sets the players' settings from `players_settings` with one query, as a single load does, for
     * the loaders' bulk loads.
     */
    public void loadSettings(Collection<PlayerData> players) {
        // Guava uniqueIndex throws if two players share an id. The empty check keeps an empty IN
        // list from being sent.
        Map<Integer, PlayerData> playersById = Maps.uniqueIndex(players, PlayerData::getId);
        if (playersById.isEmpty()) return;
        // The list expands into one placeholder per id, so ids 4 and 9 give IN (?, ?). Every
        // returned row carries one of those ids, so the get finds a player.
        SQL.getJooq().fetch("SELECT * FROM `players_settings` WHERE `player_id` IN (?)", DSL.list(Collections2.transform(playersById.keySet(), id -> DSL.val(id))))
                .forEach(rec -> playersById.get(rec.get("player_id", Integer.class)).setSetting(rec.get("setting_id", Integer.class), rec.get("value", String.class)));
    }

    /**
     * Преобразование результата записи в игрока
     * @param record Запись
     * @return Игрок
     */
    public PlayerData recordToPlayerData(Record record) {
        // Arguments follow the PlayerData constructor order. The stored lang number becomes a Lang
        // through Lang.indexOf.
        return new PlayerData(
                record.get("id", int.class),
                record.get("name", String.class),
                Lang.indexOf(record.get("lang", int.class)),
                record.get("last_online", long.class),
                record.get("registration", long.class),
                record.get("seconds_online", int.class),
                record.get("region", String.class),
                record.get("last_ip", String.class),
                record.get("reg_ip", String.class),
                record.get("email", String.class),
                record.get("version", int.class),
                record.get("reg_version", int.class),
                record.get("auto_login", boolean.class),
                record.get("premium", boolean.class),
                record.get("last_server_ip", String.class),
                record.get("reg_server_ip", String.class),
                record.get("last_client_settings", String.class),
                record.get("reg_client_settings", String.class)
        );
    }


    @Override
    public Map<Integer, PlayerData> getPlayers(Collection<Integer> playerIds) {
        // getAll loads all missing ids in a single loadAll call. The result is a lazy Guava view
        // in which ids with no player map to null instead of being left out.
        return Maps.transformValues(cacheIds.getAll(playerIds), DefaultPlayerService::transformAbsent);
    }

    @Override
    public List<PlayerData> getPlayersByIp(@NotNull String ip) {
        // Queries the table directly, so this result neither uses nor fills either cache.
        Result<Record> players = SQL.getJooq().fetch("SELECT * FROM `players` WHERE `last_ip`=?", ip);
        return players.map(this::recordToPlayerData);
    }

    @Override
    public List<PlayerData> getPlayersByStartsWithName(String prefix, int limit) {
        // A prefix of "Ab" becomes the pattern "Ab%", and at most limit rows come back.
        Result<Record> records = SQL.getJooq().fetch("SELECT * FROM `players` WHERE `name` LIKE ? LIMIT ?", prefix + '%', limit);
        return records.map(this::recordToPlayerData);
    }

    public static PlayerData transformAbsent(PlayerData playerData) {
        // This is an identity check, so only the shared sentinel maps to null.
        if (playerData == ABSENT) return null;
        return playerData;
    }

    public String getSettingNameByID(int id){
        return settings.get(id);
    }

    public int getSettingIDByName(String optionName){
        // Scans the option map linearly. Optional.get throws NoSuchElementException when no option
        // has that key.
        return settings.entrySet().stream().filter(entry -> entry.getValue().equals(optionName)).map(Map.Entry::getKey).findFirst().get();
    }

    public static DefaultPlayerService getInstance() {
        return instance;
    }
}
