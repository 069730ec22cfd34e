/*
 * Gives every test class the same running core and helpers onto it: its beans, the jOOQ context,
 * single-value queries, a player insert and a polling wait. The first call to core() recreates
 * core_test, starts the web stub, writes drasavel.yml in the working directory and mysql.yml and
 * skin.yml in a temporary plugin directory, all pointing at that stub and database, and only then
 * starts the core.
 */
package net.drasavel.core;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import mojangweb.MojangWebStub;
import net.drasavel.core.api.Platform;
import net.drasavel.core.api.SQL;

import org.jooq.DSLContext;

/**
 * One core for all tests, started as the example starts it, against a fresh database core_test,
 * with the Mojang web stand-in on a free port.
 */
public final class TestCore {

    public static final String URL = "jdbc:mysql://localhost:3306/core_test";
    private static Core core;
    public static Path pluginDirectory;

    /**
     * Synchronized so concurrent first calls cannot start two cores; the field is set only after
     * start returns, so a failed start is tried again on the next call.
     */
    public static synchronized Core core() {
        if (core == null) {
            try {
                try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/", "root", "")) {
                    connection.createStatement().execute("DROP DATABASE IF EXISTS core_test");
                    connection.createStatement().execute("CREATE DATABASE core_test");
                }
                // Port 0 lets the system pick a free port, read back from the server's address;
                // the players file is found under the basedir system property.
                HttpServer mojang = MojangWebStub.start(0, Paths.get(System.getProperty("basedir"), "stubs/mojangweb/players.tsv"));
                String web = "http://127.0.0.1:" + mojang.getAddress().getPort();
                // Written relative to the working directory, not the plugin directory.
                Files.writeString(Paths.get("drasavel.yml"), "server-name: test-server\nmojang-profile-url: " + web + "/users/profiles/minecraft/\n");
                pluginDirectory = Files.createTempDirectory("core-plugin");
                Files.writeString(pluginDirectory.resolve("mysql.yml"), "url: " + URL + "\nuse-data: true\ndata-url: " + URL + "\n");
                Files.writeString(pluginDirectory.resolve("skin.yml"), "session-server-url: " + web + "/session/minecraft/profile/\n");
                Core started = new Core();
                started.start(platform(pluginDirectory));
                core = started;
            } catch (Exception e) {
                // Checked failures become unchecked so callers, such as field initialisers in test
                // classes, need no throws clause.
                throw new IllegalStateException(e);
            }
        }
        return core;
    }

    /**
     * A platform as the example hands it: this plugin directory and the tests' class loader.
     */
    public static Platform platform(Path directory) {
        return new Platform() {
            @Override
            public File getPluginDirectory() {
                return directory.toFile();
            }

            @Override
            public ClassLoader getPluginClassLoader() {
                return TestCore.class.getClassLoader();
            }
        };
    }

    public static <T> T bean(Class<T> type) {
        return core().getContext().getBean(type);
    }

    public static DSLContext sql() {
        // core() runs first so the SQL holder is set before getJooq is read.
        core();
        return SQL.getJooq();
    }

    /**
     * The number the query gives, such as a COUNT(*).
     */
    public static int number(String query, Object... bindings) {
        // The cast to Number covers whatever numeric type the driver returns, such as Long for a
        // COUNT(*).
        return ((Number) sql().fetchValue(query, bindings)).intValue();
    }

    /**
     * Inserts a row of `players` and gives its id.
     */
    public static int player(String name) {
        sql().execute("INSERT INTO players (name, lang) VALUES (?, 0)", name);
        // Reads the id back by name, so each call needs a name no other row has, else fetchValue
        // finds several rows.
        return number("SELECT id FROM players WHERE name = ?", name);
    }

    /**
     * Waits up to ten seconds for what the core does in the background.
     */
    public static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                // fail throws and so ends the loop; otherwise the condition is checked again every
                // 20 ms.
                fail("not seen in time: " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private TestCore() {
    }
}
