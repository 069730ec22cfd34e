/*
 * Holds one player's statistic values keyed by statistic id and tracks which ones changed, so that
 * save can write them. setStatistic and addStatistic resolve names through the service's
 * getStatisticIdSync, change the in-memory value and mark the id in update; addStatistic also sums
 * the increment into tempUpdate. save runs asynchronously. It writes absolute totals to
 * player_statistics and adds the summed increments to the 7 and 30 day tables, inserting a row
 * wherever none exists yet.
 */
package net.drasavel.core.service.statistics;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.SQL;

import org.jooq.Record;

public class StatisticPlayer {

    private static final Logger log = Logger
            .getLogger(StatisticPlayer.class.getName());
    /**
     * Taken once at construction; it is null if the service's reload has not yet run.
     */
    private final DefaultStatisticService defaultStatisticService = DefaultStatisticService
            .getInstance();
    private final int playerId;
    private final Map<Integer, Integer> data;
    /**
     * Holds the ids whose absolute total must be written. tempUpdate holds the increments summed
     * since the last save, for the 7 and 30 day tables. Both are changed by callers while a save
     * runs on the async thread.
     */
    private final Set<Integer> update = ConcurrentHashMap.newKeySet();
    private final Map<Integer, Integer> tempUpdate = new ConcurrentHashMap<>();

    public StatisticPlayer(int playerId, Map<Integer, Integer> data) {
        this.playerId = playerId;
        this.data = data;
    }

    public int getStatistic(String name) {
        // Reads only the cached name map and never inserts, so an unknown name, or an id with no
        // value for this player, yields 0.
        Integer idStatistic = defaultStatisticService.getStatisticNames().get(name.toLowerCase());
        if (idStatistic != null) {
            Integer value = data.get(idStatistic);
            return value == null ? 0 : value;
        } else {
            return 0;
        }
    }

    public void setStatistic(String name, int value) {
        // A set marks only the total for writing. The 7 and 30 day tables receive nothing from it,
        // because tempUpdate is left unchanged.
        Integer idStatistic = defaultStatisticService.getStatisticIdSync(name);
        Integer prevValue = data.put(idStatistic, value);
        update.add(idStatistic);
        log.info("Меняем игроку " + playerId + " статистику " + name
                + ": новое значение " + value + ", старое значение " + prevValue);
    }

    public void addStatistic(String name, int value) {
        Integer idStatistic = defaultStatisticService.getStatisticIdSync(name);
        // Example: a stored 5 plus 3 gives 8 in data. If 2 was already pending for the id,
        // tempUpdate goes from 2 to 5.
        data.compute(idStatistic, (id, stat) -> value + (stat == null ? 0 : stat));
        update.add(idStatistic);
        tempUpdate
                .compute(idStatistic, (id, stat) -> value + (stat == null ? 0 : stat));
    }

    public void save() {
        // Nothing is scheduled when no id is marked for a total write.
        if (!update.isEmpty()) {
            AsyncScheduler.run(() -> {
                // The ids already stored are fetched once, up front, and decide per id whether to
                // UPDATE or INSERT. Each id is written at most once per save, so rows inserted by
                // this save are not needed in the list.
                List<Integer> statistics = SQL.getJooq()
                        .fetch("SELECT `statistic_id` FROM "
                                + "`player_statistics` WHERE `player_id`=?", playerId)
                        .map(record -> record
                                .get("statistic_id", int.class));
                List<Integer> statisticsWeekly = SQL.getJooq()
                        .fetch("SELECT `statistic_id` FROM "
                                + "`player_statistics_7d` WHERE `player_id`=?", playerId)
                        .map(record -> record.get("statistic_id", int.class));
                List<Integer> statisticsMonthly = SQL
                        .getJooq().fetch("SELECT `statistic_id` FROM "
                                        + "`player_statistics_30d` WHERE `player_id`=?",
                                playerId)
                        .map(record -> record.get("statistic_id", int.class));

                // Totals are written as absolute values taken from data. Each id leaves update before
                // its value is read, so a change made meanwhile is written by the next save.
                update.forEach(statId -> {
                    update.remove(statId);
                    Integer value = data.getOrDefault(statId, 0);
                    if (statistics.contains(statId)) {
                        SQL.getJooq().execute(
                                "UPDATE `player_statistics` SET " + "`value`=? WHERE " +
                                        "`player_id`=? AND " + "`statistic_id`=?", value,
                                playerId,
                                statId);
                    } else {
                        SQL.getJooq().execute(
                                "INSERT INTO `player_statistics`(`player_id`, `statistic_id`, "
                                        +
                                        "`value`) \n" + "VALUES (?,?,?)", playerId, statId,
                                value);
                    }
                });
                // The accumulated increment is added to the stored weekly and monthly values, or
                // inserted as the starting value. Each increment leaves tempUpdate as it is taken, so
                // one recorded meanwhile starts a new entry for the next save.
                tempUpdate.keySet().forEach(id -> {
                    // remove returns the increment and takes it out in one step. Example: with 3
                    // pending and a weekly row of 10, the row becomes 13; with no monthly row, a
                    // row with value 3 is inserted.
                    Integer stat = tempUpdate.remove(id);
                    if (statisticsWeekly.contains(id)) {
                        SQL.getJooq().execute(
                                "UPDATE `player_statistics_7d` SET " +
                                        "`value`= `value` + ? WHERE `player_id`=? AND" +
                                        " " + "`statistic_id`=?", stat, playerId, id);
                    } else {
                        SQL.getJooq().execute(
                                "INSERT INTO `player_statistics_7d`(`player_id`, " +
                                        "`statistic_id`, `value`) VALUES (?,?,?)", playerId,
                                id, stat);
                    }
                    if (statisticsMonthly.contains(id)) {
                        SQL.getJooq().execute(
                                "UPDATE `player_statistics_30d` SET " +
                                        "`value`= `value` + ? WHERE `player_id`=? AND" +
                                        " " + "`statistic_id`=?", stat, playerId, id);
                    } else {
                        SQL.getJooq().execute(
                                "INSERT INTO `player_statistics_30d` (`player_id`, " +
                                        "`statistic_id`, `value`) VALUES (?,?,?)", playerId,
                                id, stat);
                    }
                });
            });
        }
    }
}
