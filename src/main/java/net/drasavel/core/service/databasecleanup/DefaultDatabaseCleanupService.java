/*
 * Collects SQL strings from other services and runs them through SQL's slave context on
 * AsyncScheduler's shared pool. Queries are only added, never removed, and each run walks them all
 * in the order they were added. A query that fails is logged and the rest still run.
 */
package net.drasavel.core.service.databasecleanup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.DatabaseCleanupService;
import net.drasavel.core.api.SQL;

import org.springframework.stereotype.Service;

/**
 * Runs the cleanup queries it is given on the 'data' base once an hour.
 */
@Service
public class DefaultDatabaseCleanupService implements DatabaseCleanupService {

    private static final Logger log = Logger.getLogger(DefaultDatabaseCleanupService.class.getName());

    /**
     * Copy-on-write: a run iterates a snapshot, so a query added mid-run waits for the next hour;
     * a duplicate runs twice.
     */
    private final List<String> slaveQueries = new CopyOnWriteArrayList<>();

    @PostConstruct
    public void init() {
        // First run comes one hour after start, then hourly at fixed rate; AsyncScheduler's
        // wrapper logs anything thrown.
        AsyncScheduler.timer(this::cleanup, 1L, 1L, TimeUnit.HOURS);
    }

    @Override
    public void addSlaveCleanupQuery(String query) {
        slaveQueries.add(query);
    }

    public void cleanup() {
        for (String query : slaveQueries) {
            try {
                // execute gives the affected row count, which is logged with the query.
                log.info("Очистка базы: " + query + ", удалено " + SQL.getSlaveJooq().execute(query));
            } catch (Exception e) {
                log.severe("Ошибка очистки базы: " + query);
                e.printStackTrace();
            }
        }
    }
}
