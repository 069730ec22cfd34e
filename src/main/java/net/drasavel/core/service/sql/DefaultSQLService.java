/*
 * Opens a MySQL pool with HikariCP and wraps it in jOOQ, plus optional 'data' and 'mode' pools
 * when mysql.yml enables them with use-data and use-mode. Startup runs onEnable, which migrates
 * only the main database with Flyway and registers this service through SQL.setSqlService. A timer
 * then checks the main pool every ten seconds and calls reload when it is missing or closed. A
 * config reload runs onDisable before onEnable, and onDisable closes only the pools captured at
 * the time it was called.
 */
package net.drasavel.core.service.sql;

import com.p6spy.engine.spy.P6DataSource;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.sql.DataSource;

import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Config;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.InitBeforeAll;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.SQLService;
import net.drasavel.core.util.Try;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.flywaydb.core.Flyway;
import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Service;

@Service
@InitBeforeAll
public class DefaultSQLService extends ConfigurableService implements SQLService {

    private static final Logger log = Logger.getLogger(DefaultSQLService.class.getName());

    /**
     * Main context, used through getJooq; it stays null until onEnable has connected.
     */
    private DSLContext jooq;
    /**
     * The slave and mode contexts stay null unless their use flag is true and their connection
     * succeeded; their getters throw in that case.
     */
    private DSLContext slaveJooq;
    private DSLContext modeJooq;
    /**
     * Each pool is paired with the context above that wraps it, and both are replaced together.
     */
    private HikariDataSource hikariDataSource;
    private HikariDataSource slaveHikariDataSource;
    private HikariDataSource modeHikariDataSource;

    @Override
    public String getConfigName() {
        return "mysql";
    }

    @PostConstruct
    public void init() {
        // If the main connection fails, this throws and the timer below is never scheduled.
        onEnable();
        AsyncScheduler.timer(() -> {
            // Only the main pool is watched, so a closed data or mode pool is not detected here.
            if (hikariDataSource == null || hikariDataSource.isClosed()) {
                log.severe("Соединение с базой пропало, восстанавливаем...");
                reload();
            }
        }, 10, 10, TimeUnit.SECONDS);
    }

    @Override
    public void afterConfigReload() {
        // onDisable defers its closing by two seconds, so onEnable can open new pools right away
        // without the old ones being closed under them.
        onDisable();
        onEnable();
    }

    public void onEnable() {
        // This runs first and is not caught here, so a failure of the main database aborts
        // onEnable before the optional pools are tried.
        connectMySQL();
        try {
            boolean useData = config.getOrSet("use-data", false);
            // The field is cleared before the attempt, so a failed or disabled connection leaves
            // null instead of a pool that onDisable is about to close.
            slaveHikariDataSource = null;
            slaveJooq = null;
            if (useData) {
                Pair<HikariDataSource, DSLContext> connection = connectMySQL("data");
                slaveHikariDataSource = connection.getLeft();
                slaveJooq = connection.getRight();
            }
        } catch (Exception e) {
            log.severe("Ошибка подключения к data базе, настройте в mysql.yml данные " +
                    "для подключения к 'data' базе и укажите use-data: true");
            // The error is only logged, so the service keeps running without the data database.
            e.printStackTrace();
        }

        try {
            boolean useMode = config.getOrSet("use-mode", false);
            // Same pattern as the data database: cleared first, and filled only on success.
            modeHikariDataSource = null;
            modeJooq = null;
            if (useMode) {
                Pair<HikariDataSource, DSLContext> connection = connectMySQL("mode");
                modeHikariDataSource = connection.getLeft();
                modeJooq = connection.getRight();
            }
        } catch (Exception e) {
            log.severe("Ошибка подключения к mode базе, настройте в mysql.yml данные " +
                    "для подключения к 'mode' базе и укажите use-mode: true");
            e.printStackTrace();
        }
    }

    @PreDestroy
    public void onDisable() {
        log.info("Выполняем оставшиеся запросы...");
        log.info("Отключение сессий с базой данных.");
        // capture the current pools so a reconnect in the meantime is not closed
        HikariDataSource mainDataSource = hikariDataSource;
        HikariDataSource slaveDataSource = slaveHikariDataSource;
        HikariDataSource modeDataSource = modeHikariDataSource;
        // Closing waits two seconds, which gives requests already running on these pools time to
        // finish.
        AsyncScheduler.later(() -> {

            Try.ignore(() -> mainDataSource.close());

            if (slaveDataSource != null) {
                Try.ignore(() -> slaveDataSource.close());
            }

            if (modeDataSource != null) {
                Try.ignore(() -> modeDataSource.close());
            }
        }, 2, TimeUnit.SECONDS);
    }

    private void connectMySQL() {
        Config config = getConfig();
        config.setDescription("log-query - логировать ли все sql запросы в консоль");
        // The main database reads the keys url, username and password, while the prefixed
        // databases read -url, -user and -pass.
        String url = config.getOrSet("url", "jdbc:mysql://localhost:3306/server");
        String user = config.getOrSet("username", "root");
        String password = config.getOrSet("password", "");

        HikariConfig hikariConfig = getDefaultHikariConfig(url, user, password);
        try {
            // If the constructor throws, the field keeps its previous pool, and the exception is
            // rethrown as a RuntimeException below.
            hikariDataSource = new HikariDataSource(hikariConfig);
            try {
                // A failed migration is logged but does not stop the connection.
                migrateDatabase(hikariDataSource);
            } catch (Exception e) {
                log.warning("НЕ УДАЛОСЬ ПРОВЕСТИ МИГРАЦИЮ БД!");
                e.printStackTrace();
            }
            //p6spy logging
            boolean logQuery = Try.ignore(() -> (boolean) getConfig().getOrSet("log-query", false), false);

            // When log-query is true, the pool is wrapped in a P6Spy data source so that each
            // statement is logged.
            jooq = DSL.using(logQuery ? new P6DataSource(hikariDataSource) : hikariDataSource, SQLDialect.MYSQL);
            jooq.data().put("database-name", StringUtils.substringAfterLast(url, "/"));
            // The service is registered only after jooq has been assigned.
            SQL.setSqlService(this);
        } catch (Exception e) {
            throw new RuntimeException("СОЕДИНЕНИЕ С БД НЕ УСТАНОВЛЕНО!", e);
        }
    }

    private Pair<HikariDataSource, DSLContext> connectMySQL(String prefix) {
        Config config = getConfig();
        // The data and mode databases get no Flyway migration, and they share the log-query and
        // ssl-mode settings with the main database.
        String url = config.getOrSet(prefix + "-url", "jdbc:mysql://localhost:3306/server");
        String user = config.getOrSet(prefix + "-user", "root");
        String password = config.getOrSet(prefix + "-pass", "");

        HikariConfig hikariConfig = getDefaultHikariConfig(url, user, password);
        try {
            HikariDataSource dataSource = new HikariDataSource(hikariConfig);

            //p6spy logging
            boolean logQuery = Try.ignore(() -> (boolean) getConfig().getOrSet("log-query", false), false);

            DSLContext jooq = DSL.using(logQuery ? new P6DataSource(dataSource) : dataSource, SQLDialect.MYSQL);
            jooq.data().put("database-name", StringUtils.substringAfterLast(url, "/"));
            return new ImmutablePair<>(dataSource, jooq);
        } catch (Exception e) {
            throw new IllegalStateException("Не удалось соединиться с базой данных `" + prefix + "`", e);
        }
    }

    private HikariConfig getDefaultHikariConfig(String url, String user, String password) {
        HikariConfig hikariConfig = new HikariConfig();
        //hikari config
        hikariConfig.setJdbcUrl(url);
        hikariConfig.setUsername(user);
        hikariConfig.setPassword(password);

        hikariConfig.setDriverClassName("com.mysql.jdbc.Driver");

        // Each of the up to three pools opens at most ten connections, so all three together can
        // hold up to thirty.
        hikariConfig.setMaximumPoolSize(10);

        //perfomance optimizations
        hikariConfig.addDataSourceProperty("cachePrepStmts", "true");
        // The driver caches up to 250 prepared statements per connection, for SQL strings up to
        // 2048 characters long.
        hikariConfig.addDataSourceProperty("prepStmtCacheSize", "250");
        hikariConfig.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

        //encoding
        hikariConfig.addDataSourceProperty("characterEncoding", "utf8");
        hikariConfig.addDataSourceProperty("useUnicode", "true");

        // Transport encryption follows ssl-mode in mysql.yml; PREFERRED encrypts whenever the server
        // offers it.
        hikariConfig.addDataSourceProperty("sslMode", getConfig().getOrSet("ssl-mode", "PREFERRED"));
        // Keep the server's sql_mode: otherwise the driver adds STRICT_TRANS_TABLES to each
        // session.
        hikariConfig.addDataSourceProperty("jdbcCompliantTruncation", "false");
        // The driver converts dates with the time zone of the JVM, so stored times follow the
        // default zone of the host.
        hikariConfig.addDataSourceProperty("useJDBCCompliantTimezoneShift", "true");
        hikariConfig.addDataSourceProperty("useLegacyDatetimeCode", "false");
        hikariConfig.addDataSourceProperty("serverTimezone", TimeZone.getDefault().getID());
        return hikariConfig;
    }

    /**
     * Uses a history table of its own, so the main migrations do not mix with histories that other
     * callers of the public overload keep in the same database.
     */
    private void migrateDatabase(HikariDataSource dataSource) {
        migrateDatabase(dataSource, getPlatform().getPluginClassLoader(), "flyway_schema_history_main", "classpath:db/migration");
    }

    public void migrateDatabase(HikariDataSource dataSource, ClassLoader classLoader, String flywayTable, String path) {

        Flyway flyway = new Flyway(classLoader);
        flyway.setDataSource(dataSource);
        // With baselineOnMigrate set, a schema that already has tables but no history table is
        // baselined and not rejected.
        flyway.setBaselineOnMigrate(true);
        flyway.setTable(flywayTable);
        flyway.setLocations(path);
        flyway.migrate();
    }

    @Override
    public DSLContext getJooq() {
        return jooq;
    }

    @Override
    public DSLContext getSlaveJooq() {
        // Called before or without use-data: true, or after a failed data connection, this throws
        // instead of returning null.
        if (slaveJooq == null) {
            throw new IllegalStateException("соединение с базой 'data' не установлено, " +
                    "настройте в mysql.yml данные для подключения к 'data' базе и укажите use-data: true");
        }
        return slaveJooq;
    }

    @Override
    public DSLContext getModeJooq() {
        if (modeJooq == null) {
            throw new IllegalStateException("соединение с базой 'mode' не установлено, " +
                    "настройте в mysql.yml данные для подключения к 'mode' базе и укажите use-mode: true");
        }
        return modeJooq;
    }

    public DataSource getDataSource() {
        return hikariDataSource;
    }

    /**
     * Unlike getSlaveJooq, this returns null without throwing when the data database is not
     * connected.
     */
    public DataSource getSlaveDataSource() {
        return slaveHikariDataSource;
    }

    public DataSource getModeDataSource() {
        return modeHikariDataSource;
    }
}
