/*
 * Keeps the known proxy servers, loaded from the bungees table, and a 30-second cache of their
 * status reports received over Redis. onInit subscribes to "bungee.init", which loads a single row
 * by name into the map, and to "bungee.status", which caches each JSON status, then calls reload.
 * reload builds a fresh map from SQL and replaces the field with it instead of clearing the old
 * one.
 */
package net.drasavel.core.service.bungeeserver;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import net.drasavel.core.api.BungeeServer;
import net.drasavel.core.api.BungeeServerService;
import net.drasavel.core.api.BungeeServerStatus;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.ReloadableService;
import net.drasavel.core.api.SQL;

import org.jetbrains.annotations.Nullable;
import org.jooq.Record;
import org.springframework.stereotype.Service;

import ua.lokha.jediswrapper.JedisPubSubListener;

@Service
public class DefaultBungeeServerService implements ReloadableService, BungeeServerService {

    private static final Logger log = Logger.getLogger(DefaultBungeeServerService.class.getName());

    /**
     * Reassigned by reload, so a view or map obtained before a reload keeps showing the old
     * contents.
     */
    private Map<String, BungeeServer> bungeeMap = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    private final TypeAdapter<BungeeServerStatus> statusAdapter = gson.getAdapter(BungeeServerStatus.class);
    private final Cache<String, BungeeServerStatus> statusMap = CacheBuilder.newBuilder()
            .expireAfterWrite(30, TimeUnit.SECONDS)
            .build();

    @PostConstruct
    public void onInit() {
        // A name with no matching row is ignored without logging.
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, bungeeName) -> {
            Record record = SQL.getJooq().fetchOne("select * from bungees where name = ?", bungeeName);
            if(record != null) {
                BungeeServer instance = new BungeeServer(
                        record.get("id", Integer.class),
                        record.get("name", String.class)
                );
                // Keyed by the message text, while reload keys by the name column; the two agree
                // only when they are equal.
                bungeeMap.put(bungeeName, instance);
                log.info("Банга была запущена, обновляем ее: " + instance);
            }
        }, new String[] { "bungee.init" });

        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            BungeeServerStatus status = statusAdapter.fromJson(message);
            // Only cached here, with no event published.
            statusMap.put(status.getBungeeName(), status);
        }, new String[] { "bungee.status" });

        reload();
    }

    @Override
    public void reload() {
        // The new map is fully built before the swap, so readers never see it half filled.
        bungeeMap = getAllBungeeDB();
        log.info("Загруженные банги:");
        bungeeMap.forEach((name, bungee) -> log.info(String.valueOf(bungee)));
    }

    @Override
    public Collection<BungeeServer> getServers() {
        return bungeeMap.values();
    }

    @Override
    public BungeeServer getServer(String serverName) {
        return bungeeMap.get(serverName);
    }

    @Nullable
    @Override
    public BungeeServer getServer(int serverId) {
        // Linear scan; ConcurrentHashMap has no defined order, so with duplicate ids which server
        // is returned is not fixed.
        return bungeeMap.values().stream().filter(server -> server.getId() == serverId).findFirst().orElse(null);
    }

    @Override
    public BungeeServerStatus getStatus(String bungeeName) {
        return statusMap.getIfPresent(bungeeName);
    }

    private Map<String, BungeeServer> getAllBungeeDB() {
        Map<String, BungeeServer> bungees = new ConcurrentHashMap<>();
        for(Record record : SQL.getJooq().fetch("SELECT * FROM bungees")) {
            BungeeServer bungeeServer = new BungeeServer(record.get("id", Integer.class), record.get("name", String.class));
            // Keyed by name, so a later row with the same name replaces an earlier one.
            bungees.put(bungeeServer.getName(), bungeeServer);
        }
        return bungees;
    }
    /**
     * Returns whichever map is current; after a reload this is a different object.
     */
    public Map<String, BungeeServer> getBungeeMap(){
        return bungeeMap;
    }
}
