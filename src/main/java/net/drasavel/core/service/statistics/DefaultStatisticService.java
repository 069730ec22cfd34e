/*
 * Caches per-player statistic values and the mapping from statistic names to ids, loading both
 * from SQL tables through jOOQ. reload publishes the bean as a static instance, which each
 * StatisticPlayer reads when it is constructed, and refills the name map asynchronously.
 * getStatisticPlayer loads a player's rows on a cache miss, and the get, add and set methods pass
 * their work to that cached object. When an entry leaves the cache, through expiry, size eviction
 * or removeCache, the removal listener calls StatisticPlayer.save so pending changes are written.
 */
package net.drasavel.core.service.statistics;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;

import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.ReloadableService;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.StatisticService;

import org.jooq.Record;
import org.jooq.Result;
import org.springframework.stereotype.Service;

@Service
public class DefaultStatisticService implements StatisticService, ReloadableService {

    private static DefaultStatisticService instance;
    private final Map<String, Integer> statisticNames = new ConcurrentHashMap<>();
    /**
     * Holds at most 1000 players, each for 15 minutes after it is loaded. The removal listener
     * saves an entry before it is dropped, so a later lookup reloads the written values from the
     * database.
     */
    private final Cache<Integer, StatisticPlayer> cache = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(15, TimeUnit.MINUTES)
            .removalListener((RemovalNotification<Integer, StatisticPlayer> removalNotification) ->
                    removalNotification.getValue().save())
            .build();

    @Override
    @PostConstruct
    public void reload() {
        // Set before the async query runs, so StatisticPlayer objects created from now on can
        // reach this service.
        instance = this;
        // Until the async refill finishes, name lookups that use only this map
        // (StatisticPlayer.getStatistic) return 0. Keys are lower-cased names.
        statisticNames.clear();
        AsyncScheduler.run(
                () -> SQL.getJooq()
                        .fetch("SELECT `id`, `name` FROM "
                                + "`statistics`")
                        .forEach(record -> statisticNames.put(record.get("name", String
                                .class).toLowerCase(), record.get("id",
                                int.class)))
        );
    }

    Map<String, Integer> getStatisticNames() {
        return statisticNames;
    }

    /**
     * cache.get throws the checked ExecutionException when the loader fails; SneakyThrows rethrows
     * it without a throws clause.
     */
    @SneakyThrows
    public StatisticPlayer getStatisticPlayer(int playerId) {
        // On a miss, the loader runs the query on the calling thread and blocks until it returns.
        return cache.get(playerId, () -> {
            Result<Record> records = SQL.getJooq()
                    .fetch("SELECT `statistic_id`, `value` FROM "
                            + "`player_statistics` WHERE `player_id`=?", playerId);
            // Concurrent because callers change it while save reads it on the async thread.
            Map<Integer, Integer> data = new ConcurrentHashMap<>();
            records.forEach(record -> data.put(record.get("statistic_id",
                    int.class), record.get("value", int.class)));
            return new StatisticPlayer(playerId, data);
        });
    }

    /**
     * Blocking lookup that creates unknown names. INSERT IGNORE leaves an existing row in place,
     * and the id is then read back and cached. For example, "Kills" is stored and cached under
     * "kills".
     */
    int getStatisticIdSync(String name) {
        Integer id;
        if ((id = statisticNames.get(name.toLowerCase())) == null) {
            SQL.getJooq().execute("INSERT IGNORE INTO `statistics`(`name`) VALUES (?)",
                    name.toLowerCase());
            Record record = SQL.getJooq().fetchOne("SELECT `id` FROM `statistics` WHERE "
                    + "`name`=? LIMIT 1", name.toLowerCase());
            statisticNames.put(name.toLowerCase(), id = record.get("id", int.class));
        }
        return id;
    }

    @Override
    public int getStatistic(int playerId, String statisticName) {
        return getStatisticPlayer(playerId).getStatistic(statisticName);
    }

    @Override
    public void addStatistic(int playerId, String statisticName, int value) {
        getStatisticPlayer(playerId).addStatistic(statisticName, value);
    }

    @Override
    public void setStatistic(int playerId, String statisticName, int value) {
        getStatisticPlayer(playerId).setStatistic(statisticName, value);
    }

    @Override
    public void removeCache(int playerId) {
        // Invalidation fires the removal listener, so the player's pending changes are saved.
        cache.invalidate(playerId);
    }

    /**
     * Returns null until reload has run.
     */
    public static DefaultStatisticService getInstance() {
        return instance;
    }
}
