/*
 * Checks what starting the core leaves behind: one successful Flyway migration, the schema's
 * tables, a bean for each service, the SSL mode of mysql.yml reaching the driver, and Redis status
 * messages reaching BukkitServerService both after start and after the Redis config is reloaded.
 * Each test reaches the shared core through TestCore, which starts it on first use.
 */
package net.drasavel.core;

import static net.drasavel.core.TestCore.await;
import static net.drasavel.core.TestCore.bean;
import static net.drasavel.core.TestCore.number;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.BungeeServerService;
import net.drasavel.core.api.DatabaseCleanupService;
import net.drasavel.core.api.MessageService;
import net.drasavel.core.api.MojangService;
import net.drasavel.core.api.OnlinePlayerService;
import net.drasavel.core.api.PermissionService;
import net.drasavel.core.api.PlayerLoggerService;
import net.drasavel.core.api.PlayerService;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.SQLService;
import net.drasavel.core.api.SkinService;
import net.drasavel.core.api.StatisticService;
import net.drasavel.core.service.redis.DefaultRedisService;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;

class CoreStartTest {

    @Test
    void startMigratesTheSchemaAndCreatesEveryService() {
        assertEquals(1, number("SELECT COUNT(*) FROM flyway_schema_history_main WHERE success = 1"));
        // Counts core_test's tables without Flyway's own, so adding or dropping a table in the
        // migrations changes the expected 23.
        assertEquals(23, number("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'core_test' AND table_name NOT LIKE 'flyway%'"));
        for (Class<?> service : List.of(SQLService.class, DefaultRedisService.class, MessageService.class, PermissionService.class,
                PlayerService.class, OnlinePlayerService.class, StatisticService.class, PlayerLoggerService.class,
                DatabaseCleanupService.class, BukkitServerService.class, BungeeServerService.class, MojangService.class, SkinService.class)) {
            // getBean throws when the context has no such bean, so the loop fails on the first
            // service that was not created.
            bean(service);
        }
    }

    @Test
    void sslModeOfMysqlYmlReachesTheConnection() throws Exception {
        // the tests' core is up first; this second start fails at its connection
        bean(SQLService.class);
        Path plugin = Files.createTempDirectory("core-ssl");
        // Only ssl-mode differs from the tests' own settings; a root cause naming SSL shows the
        // setting was handed to the driver rather than dropped.
        Files.writeString(plugin.resolve("mysql.yml"), "url: " + TestCore.URL + "\nssl-mode: VERIFY_IDENTITY\n");
        Exception refused = assertThrows(Exception.class, () -> new Core().start(TestCore.platform(plugin)));
        assertTrue(ExceptionUtils.getRootCause(refused).getMessage().contains("SSL"), ExceptionUtils.getRootCause(refused).toString());
    }

    @Test
    void statusPublishedAfterStartReachesGetStatus() {
        BukkitServerService servers = bean(BukkitServerService.class);
        Redis.getJedis().publish("server.status", "{\"serverName\":\"started-1\",\"onlineNames\":[\"Steve\"]}");
        // The message arrives on the subscriber's thread, so the status is polled until it appears
        // instead of read at once.
        await("status of started-1", () -> servers.getStatus("started-1") != null);
        assertEquals(List.of("Steve"), servers.getStatus("started-1").getOnlineNames());
    }

    @Test
    void configReloadKeepsSubscriptionsOnTheNewConnection() {
        BukkitServerService servers = bean(BukkitServerService.class);
        // Replaces the Redis connection; the publish below only reaches getStatus if the
        // subscriptions made at start were carried over to it.
        bean(DefaultRedisService.class).afterConfigReload();
        Redis.getJedis().publish("server.status", "{\"serverName\":\"reloaded-1\",\"onlineNames\":[]}");
        await("status of reloaded-1", () -> servers.getStatus("reloaded-1") != null);
    }
}
