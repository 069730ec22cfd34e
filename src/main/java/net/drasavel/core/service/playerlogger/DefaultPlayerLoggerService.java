/*
 * Buffers per-player log lines in memory and writes them in batches to `player_logs` through the
 * getSlaveJooq connection. log appends an entry stamped with the current time and flushes once 50
 * are waiting; destroy flushes whatever remains at context shutdown. A flush takes a snapshot of
 * the buffer and builds one multi-row insert on the async scheduler, tagging each row with the
 * current server's id. Startup registers a cleanup query for rows older than 14 days, and
 * logMapper turns stored rows back into colored lines.
 */
package net.drasavel.core.service.playerlogger;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.BukkitServer;
import net.drasavel.core.api.DatabaseCleanupService;
import net.drasavel.core.api.PlayerLoggerService;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.ServerUtils;
import net.drasavel.core.service.bukkitserver.DefaultBukkitServerService;

import org.jooq.InsertValuesStep4;
import org.jooq.Record;
import org.jooq.RecordMapper;
import org.jooq.impl.DSL;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DefaultPlayerLoggerService implements PlayerLoggerService, InitializingBean, DisposableBean {


    private final static Logger log = Logger.getLogger(DefaultPlayerLoggerService.class.getName());

    @Autowired
    private DatabaseCleanupService databaseCleanupService;

    /**
     * Builds a bracketed day.month and 24-hour time prefix with a trailing space, which goes
     * straight after the server name in logMapper output.
     */
    private static final SimpleDateFormat formattedDate = new SimpleDateFormat("[dd.MM HH:mm:ss] ");

    /**
     * Formats one stored row as a chat line: the server name in brackets (NONE if the id matches
     * no server), then the time prefix, then the info text, ending with a newline. The
     * section-sign codes are Minecraft color codes.
     */
    public final static RecordMapper<Record, String> logMapper = rec -> {
        Integer serverId = rec.get("server_id", int.class);
        BukkitServer bukkitServer = serverId == null ? null : DefaultBukkitServerService.getInstance().getServer(serverId);
        String info = rec.get("info", String.class);
        Timestamp time = rec.get("time", Timestamp.class);

        return String.format("§7[%s]%s§e%s\n",
                bukkitServer == null ? "NONE" : bukkitServer.getName(),
                formattedDate.format(new Date(time.getTime())),
                info
        );
    };

    /**
     * Flush threshold in entries, checked after each append in log.
     */
    private static final int bufferSize = 50;

    /**
     * Shared by callers of log and by pushLogs. The synchronized wrapper locks on itself, and
     * pushLogs relies on that lock when it copies and clears.
     */
    private final List<LogData> logs = Collections.synchronizedList(new LinkedList<>());

    @Override
    public void afterPropertiesSet() throws Exception {
        databaseCleanupService.addSlaveCleanupQuery("DELETE FROM `player_logs` WHERE (`time` < NOW() - INTERVAL 14 DAY)");
    }

    @Override
    public void destroy() throws Exception {
        pushLogs();
    }

    @Override
    public void log(int playerId, String info) {
        // Entries for player id -1 are ignored.
        if (playerId == -1) return;
        logs.add(new LogData(playerId, info));

        if (logs.size() >= bufferSize) {
            pushLogs();
        }
    }


    private void pushLogs() {
        try {

            if (logs.isEmpty()) return;
            // Copy, then clear, under the buffer's lock, so no entry is added in between. The async
            // insert works on the snapshot while new entries go into the emptied buffer.
            List<LogData> list;
            synchronized (logs) {
                list = new ArrayList<>(logs);
                logs.clear();
            }

            // Удаляем нулл элементы
            list.removeIf(Objects::isNull);


            AsyncScheduler.run(() -> {


                InsertValuesStep4<Record, Object, Object, Object, Object> insertData = SQL.getSlaveJooq().insertInto(
                        DSL.table("player_logs"),
                        DSL.field("server_id"),
                        DSL.field("player_id"),
                        DSL.field("time"),
                        DSL.field("info")

                );

                // The server is looked up when the task runs, not when the batch was taken. If it
                // is not registered, every row gets a null server id.
                BukkitServer server = DefaultBukkitServerService.getInstance().getServer(ServerUtils.CURRENT_SERVER_NAME);
                Integer serverId = server == null ? null : server.getId();

                try {
                    // Each entry adds one value tuple to the same statement, so a batch of 50
                    // becomes one insert with 50 rows. An entry that fails is logged and skipped,
                    // and the rest are still added.
                    for (LogData logData : list) {
                        try {
                            insertData = insertData.values(
                                    serverId,
                                    logData.getPlayerId(),
                                    new Timestamp(logData.getTime()),
                                    logData.getText()
                            );
                        } catch (Exception e) {
                            log.severe("pushLogs: insertData=" + insertData + " log=" + logData);
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    log.severe("pushLogs: insertData=" + insertData + " list=" + list);
                    e.printStackTrace();
                }

                insertData.execute();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static class LogData {
        private final int playerId;
        private final long time;
        private final String text;

        private LogData(int playerId, String text) {
            this.playerId = playerId;
            this.text = text;
            // The time is taken when the entry is created, so a row keeps the moment log was
            // called even if the flush happens much later.
            this.time = System.currentTimeMillis();
        }

        public long getTime() {
            return time;
        }

        public String getText() {
            return text;
        }

        public int getPlayerId() {
            return playerId;
        }

        @Override
        public String toString() {
            return "Log{" +
                    "user=" + playerId +
                    ", time=" + time +
                    ", text='" + text + '\'' +
                    '}';
        }
    }


}
