/*
 * Checks PlayerService lookups of player data from the database and OnlinePlayerService reads from
 * Redis. Rows are inserted with raw SQL and fetched by name, id, IP, name prefix and batches of
 * ids. After changing a row directly, the test drops the cache so the next lookup rereads it.
 * Setting changes are expected to return the new value at once and reach players_settings later,
 * hence the polling.
 */
package net.drasavel.core.service;

import static net.drasavel.core.TestCore.await;
import static net.drasavel.core.TestCore.bean;
import static net.drasavel.core.TestCore.player;
import static net.drasavel.core.TestCore.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.drasavel.core.api.Lang;
import net.drasavel.core.api.OnlinePlayer;
import net.drasavel.core.api.OnlinePlayerService;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.PlayerService;
import net.drasavel.core.api.Redis;

import org.junit.jupiter.api.Test;

import ua.lokha.jediswrapper.JedisPipeline;

class PlayerServiceTest {

    private final PlayerService players = bean(PlayerService.class);

    @Test
    void playersAreFoundByNameIdIpAndPrefix() {
        // This row is inserted by raw SQL so that lang, IP, registration time and premium flag
        // have known values; lang 1 is expected to load as Lang.EN, and registration as the same
        // epoch millisecond.
        sql().execute("INSERT INTO players (name, lang, last_ip, registration, premium, version) VALUES ('Dinnerbone', 1, '10.1.1.1', 1700000000000, TRUE, 764)");
        int id = player("Dinnerbox");
        // The second player gets the same IP, so the IP lookup returns two players.
        sql().execute("UPDATE players SET last_ip = '10.1.1.1' WHERE id = ?", id);
        sql().execute("INSERT INTO players_settings (player_id, setting_id, value) VALUES (?, 7, 'true')", id);

        PlayerData byName = players.getPlayer("Dinnerbone");
        assertEquals(Lang.EN, byName.getLang());
        assertEquals(1700000000000L, byName.getRegistration());
        assertTrue(byName.isPremium());
        assertEquals("Dinnerbone", players.getPlayer(byName.getId()).getName());
        // Setting 7 has a row holding 'true'; setting 8 has none, and the default 'false' is
        // expected.
        assertEquals("true", players.getPlayer(id).getSettingStatus(7));
        assertEquals("false", players.getPlayer(id).getSettingStatus(8));
        // The names are sorted first, so only the set of players is compared, not the order the
        // lookup returns.
        assertEquals(List.of("Dinnerbone", "Dinnerbox"), players.getPlayersByIp("10.1.1.1").stream().map(PlayerData::getName).sorted().collect(Collectors.toList()));
        // The second argument caps the matches: both Dinner players with 10, one with 1.
        assertEquals(2, players.getPlayersByStartsWithName("Dinner", 10).size());
        assertEquals(1, players.getPlayersByStartsWithName("Dinner", 1).size());
        assertNull(players.getPlayer("Nobody"));
        // In a batch, an unknown id stays as a key mapped to null rather than being left out.
        Map<Integer, PlayerData> byIds = players.getPlayers(List.of(id, 987654));
        assertEquals("Dinnerbox", byIds.get(id).getName());
        assertTrue(byIds.containsKey(987654) && byIds.get(987654) == null);
        // This player is first loaded through the batch call, which checks that batch loading also
        // fills in settings.
        int bulk = player("BulkLoaded");
        sql().execute("INSERT INTO players_settings (player_id, setting_id, value) VALUES (?, 7, 'true')", bulk);
        assertEquals("true", players.getPlayers(List.of(bulk)).get(bulk).getSettingStatus(7));

        // The update goes around the service, so the cached entry is dropped before the new region
        // is expected back.
        sql().execute("UPDATE players SET region = 'EU' WHERE id = ?", id);
        players.removeCache(id);
        assertEquals("EU", players.getPlayer(id).getRegion());
    }

    @Test
    void changeSettingStatusCyclesValuesAndWritesThem() {
        int id = player("Settings");
        sql().execute("INSERT INTO players_settings (player_id, setting_id, value) VALUES (?, 1, 'true')", id);
        PlayerData data = players.getPlayer(id);

        // A boolean setting stored as 'true' flips to 'false' and back. Each call returns the
        // value it stored, and the write itself is checked by polling players_settings.
        assertEquals("false", data.changeSettingStatus(1));
        await("false stored", () -> "false".equals(sql().fetchValue("SELECT value FROM players_settings WHERE player_id = ? AND setting_id = 1", id)));
        assertEquals("true", data.changeSettingStatus(1));

        // Setting 2 has no row: its first change is expected to give '0', then '1', then '0'
        // again, a cycle of two values.
        assertEquals("0", data.changeSettingStatus(2));
        await("0 stored", () -> "0".equals(sql().fetchValue("SELECT value FROM players_settings WHERE player_id = ? AND setting_id = 2", id)));
        assertEquals("1", data.changeSettingStatus(2));
        assertEquals("0", data.changeSettingStatus(2));
        await("0 stored again", () -> "0".equals(sql().fetchValue("SELECT value FROM players_settings WHERE player_id = ? AND setting_id = 2", id)));
    }

    @Test
    void onlinePlayersAreReadFromRedis() {
        OnlinePlayerService online = bean(OnlinePlayerService.class);
        // A PlayerData serialized with Gson goes into user:<id>:playerData; only the name and IP
        // are checked after reading it back.
        PlayerData data = new PlayerData(424242, "Online", Lang.RU, 0, 0, 0, null, "10.2.2.2", null, null, 764, 764, false, false, null, null);
        // sync sends the three SETs before the reads below; closing the pipeline hands its
        // connection back.
        try (JedisPipeline pipeline = Redis.getJedis().pipelined()) {
            pipeline.set("user:424242:playerData", new Gson().toJson(data));
            pipeline.set("user:424242:bungee", "bungee-1");
            pipeline.set("user:424242:server", "hub-1");
            pipeline.sync();
        }
        try {
            OnlinePlayer player = online.getPlayer(424242);
            assertEquals(List.of("Online", "10.2.2.2", "bungee-1", "hub-1"),
                    List.of(player.getPlayerData().getName(), player.getPlayerData().getLastIp(), player.getBungeeServerName(), player.getBukkitServerName()));
            // Id 434343 has no keys, so a single lookup gives null, a batch gives null for it, and
            // the full listing leaves it out.
            assertNull(online.getPlayer(434343));
            assertNull(online.getPlayers(List.of(424242, 434343)).get(434343));
            Map<Integer, OnlinePlayer> all = online.getAllPlayers();
            assertTrue(all.containsKey(424242));
            assertFalse(all.containsKey(434343));
        } finally {
            // Deleting the three keys in finally, even after a failed assertion, keeps the fake
            // player from staying listed as online.
            try (JedisPipeline pipeline = Redis.getJedis().pipelined()) {
                pipeline.del("user:424242:playerData", "user:424242:bungee", "user:424242:server");
                pipeline.sync();
            }
        }
    }
}
