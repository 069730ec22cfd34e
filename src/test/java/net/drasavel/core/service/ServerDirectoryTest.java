/*
 * Checks BukkitServerService and BungeeServerService as directories built from the servers,
 * server_groups and bungees rows plus Redis messages. The rows are inserted once before all tests
 * and both services reloaded, so every test starts from the same set; the test that adds a server
 * removes it and reloads again. Updates arrive over Redis channels and are applied later, so those
 * tests poll with await. Groups select servers by a regular expression on the server name.
 */
package net.drasavel.core.service;

import static net.drasavel.core.TestCore.await;
import static net.drasavel.core.TestCore.bean;
import static net.drasavel.core.TestCore.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import net.drasavel.core.api.BukkitServer;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.BukkitServerStatusEvent;
import net.drasavel.core.api.BungeeServerService;
import net.drasavel.core.api.EventProviders;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.ReloadableService;
import net.maxim724.event.api.method.Subscribe;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerDirectoryTest {

    private final BukkitServerService servers = bean(BukkitServerService.class);
    private final BungeeServerService bungees = bean(BungeeServerService.class);

    @BeforeAll
    static void rows() {
        // hub-1 and skywars-1 carry a port in host; hub-2 has none, and 25565 is expected for it.
        sql().execute("INSERT INTO servers (name, display_name, online_limit, host) VALUES "
                + "('hub-1', 'Хаб 1', 100, '10.0.0.1:25566'), ('hub-2', 'Хаб 2', 100, '10.0.0.2'), ('skywars-1', 'SkyWars', 16, '10.0.0.3:25570')");
        // The four backslashes in Java become two in the SQL literal and one in the stored text,
        // giving hub-\d+. The pattern '([' cannot compile, and that group is expected to be
        // dropped. The group skywars-1 shares its name with a server.
        sql().execute("INSERT INTO server_groups (name, server_regex) VALUES ('hub', 'hub-\\\\d+'), ('broken', '(['), ('skywars-1', 'sky.*')");
        sql().execute("INSERT INTO bungees (name) VALUES ('bungee-1'), ('bungee-2')");
        ((ReloadableService) bean(BukkitServerService.class)).reload();
        ((ReloadableService) bean(BungeeServerService.class)).reload();
    }

    @Test
    void serversAndGroupsComeFromTheirRows() {
        BukkitServer hub = servers.getServer("hub-1");
        assertEquals(new InetSocketAddress("10.0.0.1", 25566), hub.getAddress());
        assertEquals(new InetSocketAddress("10.0.0.2", 25565), servers.getServer("hub-2").getAddress());
        assertEquals("Хаб 1", servers.getServer(hub.getId()).getDisplayName());
        assertNull(servers.getServer("nope"));

        // Members come back as hub-1 then hub-2; skywars-1 does not match hub-\d+.
        assertEquals(List.of("hub-1", "hub-2"), servers.getServers("hub").stream().map(BukkitServer::getName).collect(Collectors.toList()));
        assertNull(servers.getGroup("broken"));
        // old-hub-1 contains hub-1, so false here means the pattern must match the whole name, not
        // just a part of it.
        assertFalse(servers.getGroup("hub").hasServer("old-hub-1"));
        assertEquals("skywars-1", servers.getByNameOrGroup("skywars-1").getName());
        assertEquals("hub-1", servers.getByNameOrGroup("hub").getName());
    }

    @Test
    void hubIsPickedAmongTheHubsAndAuthIsRequired() {
        Set<String> hubs = new HashSet<>();
        // Fifty draws are expected to reach both hubs; a pick that always returned the same one
        // would fail.
        for (int i = 0; i < 50; i++) {
            hubs.add(servers.getHub().getName());
        }
        assertEquals(Set.of("hub-1", "hub-2"), hubs);
        // The rows hold no auth server, so getAuth is expected to throw rather than return null.
        assertThrows(NoSuchElementException.class, servers::getAuth);
    }

    @Test
    void statusesAreCountedAndRaiseEvents() {
        // Events may arrive on another thread, so a thread-safe list collects them.
        List<BukkitServerStatusEvent> events = new CopyOnWriteArrayList<>();
        EventProviders.EVENT_PROVIDER.register(new Object() {
            @Subscribe
            public void on(BukkitServerStatusEvent event) {
                events.add(event);
            }
        });
        // The online count comes from the name lists: 2 on hub-1 plus 1 on skywars-1 gives 3.
        Redis.getJedis().publish("server.status", "{\"serverName\":\"hub-1\",\"onlineNames\":[\"Steve\",\"Alex\"]}");
        Redis.getJedis().publish("server.status", "{\"serverName\":\"skywars-1\",\"onlineNames\":[\"Notch\"]}");
        await("both statuses", () -> servers.getGlobalOnline() == 3);
        await("status events", () -> events.stream().anyMatch(event -> event.getStatus().getServerName().equals("skywars-1")));
    }

    @Test
    void serverInitRefreshesThatServer() {
        sql().execute("UPDATE servers SET display_name = 'SkyWars Solo' WHERE name = 'skywars-1'");
        sql().execute("INSERT INTO servers (name, display_name, online_limit, host) VALUES ('auth-1', 'Auth', 50, '10.0.0.9')");
        // An iterator taken before the refresh and advanced after it checks that an iteration
        // already running survives the list changing.
        Iterator<BukkitServer> listed = servers.getServers().iterator();
        listed.next();
        // server.init with a name rereads that row: skywars-1 gets its new display name, and
        // auth-1, unknown until now, is added.
        Redis.getJedis().publish("server.init", "skywars-1");
        Redis.getJedis().publish("server.init", "auth-1");
        await("refreshed skywars-1", () -> servers.getServer("skywars-1").getDisplayName().equals("SkyWars Solo"));
        await("auth-1 added", () -> servers.getServer("auth-1") != null);
        listed.next();
        assertEquals("auth-1", servers.getAuth().getName());
        // Removing auth-1 and reloading restores the state the other tests expect, where getAuth
        // throws.
        sql().execute("DELETE FROM servers WHERE name = 'auth-1'");
        ((ReloadableService) servers).reload();
    }

    @Test
    void bungeesComeFromTheirRowsAndRedis() {
        int id = bungees.getServer("bungee-1").getId();
        assertEquals("bungee-1", bungees.getServer(id).getName());
        // These are the two bungees inserted before all tests; bungee-3 is added only below.
        assertEquals(2, bungees.getServers().size());

        sql().execute("INSERT INTO bungees (name) VALUES ('bungee-3')");
        // bungee.init loads a new bungee row, and bungee.status sets the status of the bungee
        // named in its JSON; bungee-2 gets none and stays null.
        Redis.getJedis().publish("bungee.init", "bungee-3");
        Redis.getJedis().publish("bungee.status", "{\"bungeeName\":\"bungee-1\"}");
        await("bungee-3 added", () -> bungees.getServer("bungee-3") != null);
        await("status of bungee-1", () -> bungees.getStatus("bungee-1") != null);
        assertNull(bungees.getStatus("bungee-2"));
    }
}
