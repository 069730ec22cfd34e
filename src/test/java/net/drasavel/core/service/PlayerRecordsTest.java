/*
 * Exercises how player records reach the test database through TestCore's helpers. It covers
 * statistics written to a total table and to 7- and 30-day tables, log lines batched before
 * insert, the cleanup that prunes old log rows, and the buffered change history of
 * ChangeableTable. The tests expect these writes to land later, off the calling thread, so each
 * check polls with await before asserting on the rest. Most tests use a player of their own from
 * player() and filter every query by that id.
 */
package net.drasavel.core.service;

import static net.drasavel.core.TestCore.await;
import static net.drasavel.core.TestCore.bean;
import static net.drasavel.core.TestCore.number;
import static net.drasavel.core.TestCore.player;
import static net.drasavel.core.TestCore.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.time.LocalDateTime;

import net.drasavel.core.TestCore;

import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.ReloadableService;
import net.drasavel.core.api.StatisticService;
import net.drasavel.core.arhitecture.changeabel.Change;
import net.drasavel.core.arhitecture.changeabel.ChangeableTable;
import net.drasavel.core.arhitecture.changeabel.Changeable;
import net.drasavel.core.service.databasecleanup.DefaultDatabaseCleanupService;
import net.drasavel.core.service.playerlogger.DefaultPlayerLoggerService;
import net.drasavel.core.service.statistics.DefaultStatisticService;
import net.drasavel.core.service.statistics.StatisticPlayer;

import org.junit.jupiter.api.Test;

class PlayerRecordsTest {

    @Test
    void statisticsAreSavedOnRemoveCache() {
        StatisticService statistics = bean(StatisticService.class);
        int id = player("Stats");
        // The names differ only in case across these calls, and reading 18 back under KILLS shows
        // the test expects statistic names to be case-insensitive; a name never touched reads as
        // 0.
        statistics.setStatistic(id, "Kills", 10);
        statistics.addStatistic(id, "kills", 3);
        statistics.addStatistic(id, "kills", 5);
        assertEquals(18, statistics.getStatistic(id, "KILLS"));
        assertEquals(0, statistics.getStatistic(id, "deaths"));

        // Dropping the cache triggers the save. The 7- and 30-day tables receive only what was
        // added since the last save (3 + 5 = 8), while the total table takes the whole value of
        // 18, set value included. The test waits on the 30-day row only and expects the other
        // tables written by then.
        statistics.removeCache(id);
        await("totals saved", () -> number("SELECT COUNT(*) FROM player_statistics_30d WHERE player_id = ? AND value = 8", id) == 1);
        assertEquals(18, number("SELECT value FROM player_statistics WHERE player_id = ?", id));
        assertEquals(8, number("SELECT value FROM player_statistics_7d WHERE player_id = ?", id));

        // The second round adds 2: the weekly row grows from 8 to 10 rather than being replaced by
        // 2, and the total becomes 20.
        statistics.addStatistic(id, "kills", 2);
        assertEquals(20, statistics.getStatistic(id, "kills"));
        statistics.removeCache(id);
        await("weekly added", () -> number("SELECT value FROM player_statistics_7d WHERE player_id = ?", id) == 10);
        assertEquals(20, number("SELECT value FROM player_statistics WHERE player_id = ?", id));
    }

    @Test
    void changesMadeWhileASaveRunsAreSavedNextTime() throws Exception {
        int id = player("StatsRace");
        // The test uses the StatisticPlayer directly so that save() can be called while a change
        // is pending.
        StatisticPlayer stats = bean(DefaultStatisticService.class).getStatisticPlayer(id);
        stats.addStatistic("wins", 1);
        stats.save();
        await("first save", () -> number("SELECT COUNT(*) FROM player_statistics_30d WHERE player_id = ?", id) == 1);
        // A second connection outside the service, so its transaction can hold a row lock while
        // the service saves.
        try (Connection lock = DriverManager.getConnection(TestCore.URL, "root", "")) {
            // the next save waits on this row after it has taken the changes
            lock.setAutoCommit(false);
            lock.createStatement().executeQuery("SELECT * FROM player_statistics_30d WHERE player_id = " + id + " FOR UPDATE");
            stats.addStatistic("wins", 1);
            stats.save();
            // The save counts as blocked once exactly one UPDATE on player_statistics_30d is in
            // the server's process list; only then is 5 added, so it comes after the save took its
            // changes.
            await("save waiting", () -> number("SELECT COUNT(*) FROM information_schema.processlist WHERE info LIKE 'UPDATE `player_statistics_30d`%'") == 1);
            stats.addStatistic("wins", 5);
            lock.rollback();
        }
        // After the rollback, the blocked save finishes with just its own +1, so the 30-day value
        // is 2, not 7.
        await("second save", () -> number("SELECT value FROM player_statistics_30d WHERE player_id = ?", id) == 2);
        // The third save must carry the 5 added meanwhile: weekly and total both reach 1 + 1 + 5 =
        // 7, so that change was neither lost nor written twice.
        stats.save();
        await("change made meanwhile saved", () -> number("SELECT value FROM player_statistics_7d WHERE player_id = ?", id) == 7);
        assertEquals(7, number("SELECT value FROM player_statistics WHERE player_id = ?", id));
    }

    @Test
    void logsAreWrittenByFiftiesAndOnStop() throws Exception {
        // The formatted line checked at the end expects the name test-server in brackets, so the
        // row is inserted and the server service reloaded before logging.
        sql().execute("INSERT INTO servers (name, display_name, online_limit, host) VALUES ('test-server', 'Test', 10, 'localhost')");
        ((ReloadableService) bean(BukkitServerService.class)).reload();
        DefaultPlayerLoggerService logger = bean(DefaultPlayerLoggerService.class);
        int id = player("Logged");
        // 49 lines stay buffered. The entry for player -1 below must not count toward the batch of
        // 50, or the batch would fill one call early and these 49 rows would already be written.
        for (int i = 0; i < 49; i++) {
            logger.log(id, "действие " + i);
        }
        logger.log(-1, "no player");
        // A fixed pause gives an early flush time to show up, since the count that follows polls
        // for nothing.
        Thread.sleep(300);
        assertEquals(0, number("SELECT COUNT(*) FROM player_logs WHERE player_id = ?", id));
        // The fiftieth line for the player fills the batch, and all 50 rows are expected together.
        logger.log(id, "действие 49");
        await("fifty rows", () -> number("SELECT COUNT(*) FROM player_logs WHERE player_id = ?", id) == 50);
        logger.log(id, "последнее");
        // destroy() must write out the one line still buffered, bringing the count to 51.
        logger.destroy();
        await("row written on stop", () -> number("SELECT COUNT(*) FROM player_logs WHERE player_id = ?", id) == 51);

        // logMapper turns a row back into a chat line: a colour code, the server name and the time
        // as dd.MM HH:mm:ss in brackets, a second colour code, the text, then a newline.
        String line = DefaultPlayerLoggerService.logMapper.map(sql().fetchOne("SELECT * FROM player_logs WHERE info = 'последнее'"));
        assertTrue(line.matches("§7\\[test-server]\\[\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d] §eпоследнее\n"), line);
    }

    @Test
    void registeredCleanupQueryRunsOnTheDataBase() {
        // One row is 20 days old and one is current, so cleanup must delete the first and keep the
        // second; this only pins the cut-off to somewhere between now and 20 days back.
        sql().execute("INSERT INTO player_logs (player_id, time, info) VALUES (5, ?, 'old'), (5, NOW(), 'new')", LocalDateTime.now().minusDays(20));
        bean(DefaultDatabaseCleanupService.class).cleanup();
        assertEquals(0, number("SELECT COUNT(*) FROM player_logs WHERE info = 'old'"));
        assertEquals(1, number("SELECT COUNT(*) FROM player_logs WHERE info = 'new'"));
    }

    /**
     * An empty Changeable whose simple name, Kit, names the change history tables built below.
     */
    static class Kit implements Changeable {
    }

    @Test
    void changeableTableWritesBufferedChanges() {
        // The result is discarded; the call comes before the tables are built.
        sql();
        ChangeableTable table = new ChangeableTable(Kit.class, true);
        // The flag picks the table: true gives Kit_change_history, false gives
        // test-server_Kit_change_history, so the LIKE pattern counts 2.
        ChangeableTable serverTable = new ChangeableTable(Kit.class, false);
        assertEquals(2, number("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'core_test' AND table_name LIKE '%Kit_change_history'"));
        // saveChange only buffers. Nothing reaches the table until pushChanges, which then writes
        // both changes, each with its own positive id_change.
        table.saveChange(new Change(1, 2, 3, "old", "new"));
        table.saveChange(new Change(1, 2, 4, "new", "newer"));
        assertEquals(0, number("SELECT COUNT(*) FROM Kit_change_history"));
        table.pushChanges();
        await("changes written", () -> number("SELECT COUNT(*) FROM Kit_change_history WHERE id_base = 1 AND id_changer = 2") == 2);
        assertEquals(2, number("SELECT COUNT(DISTINCT id_change) FROM Kit_change_history WHERE id_change > 0"));
        serverTable.saveChange(new Change(5, 6, 7, "a", "b"));
        serverTable.pushChanges();
        await("server changes written", () -> number("SELECT COUNT(*) FROM `test-server_Kit_change_history` WHERE id_base = 5") == 1);
    }
}
