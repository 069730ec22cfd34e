/*
 * Keeps the known game servers and server groups loaded from SQL, plus recent status reports
 * received over Redis. onInit stores the static instance, subscribes to "server.init" to reload a
 * single server by name and to "server.status" to cache each JSON status and republish it as an
 * event, then calls reload. reload clears and refills both maps from the servers and server_groups
 * tables. Lookups read those maps, and hub selection is handed to a random balancer that holds
 * this service.
 */
package net.drasavel.core.service.bukkitserver;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.util.Collection;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import net.drasavel.core.api.BukkitServer;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.BukkitServerStatus;
import net.drasavel.core.api.BukkitServerStatusEvent;
import net.drasavel.core.api.EventProviders;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.ReloadableService;
import net.drasavel.core.api.SQL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jooq.Record;
import org.springframework.stereotype.Service;

import ua.lokha.jediswrapper.JedisPubSubListener;

@Service
public class DefaultBukkitServerService implements ReloadableService, BukkitServerService {

    private static final Logger log = Logger.getLogger(DefaultBukkitServerService.class.getName());
    /**
     * Set in onInit, so it stays null until Spring has run the init callback.
     */
    private static DefaultBukkitServerService instance;

    private final HubBalancer hubBalancer = new RandomHubBalancer(this);
    /**
     * Sorted by name and safe to change while read, since the "server.init" listener and reloads
     * run on other threads.
     */
    private final ConcurrentSkipListMap<String, BukkitServer> serverMap = new ConcurrentSkipListMap<>();
    /**
     * Group name to its compiled server-name pattern; groups whose regex fails to compile are left
     * out by loadServers.
     */
    private final ConcurrentSkipListMap<String, BukkitServerGroup> serverGroupMap = new ConcurrentSkipListMap<>();
    private final Gson gson = new Gson();
    private final TypeAdapter<BukkitServerStatus> statusAdapter = gson.getAdapter(BukkitServerStatus.class);
    /**
     * An entry expires 30 seconds after its last write, so a server that stops reporting drops
     * out.
     */
    private final Cache<String, BukkitServerStatus> statusMap = CacheBuilder.newBuilder()
            .expireAfterWrite(30, TimeUnit.SECONDS)
            .build();

    @PostConstruct
    public void onInit() {
        instance = this;
        // The message body is a server name; only that entry is put or replaced, the rest of the
        // map is untouched.
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, serverName) -> {
            try {
                Record record = SQL.getJooq().fetchOne("select * from servers where name = ?", serverName);
                // fetchOne gives null when no row matches and throws if several do; both cases end
                // up logged here.
                if (record != null) {
                    BukkitServer server = BukkitServerUtils.fromRecord(record);
                    serverMap.put(server.getName(), server);
                    log.info("Сервер был запущен, обновляем его: " + server);
                } else {
                    log.severe("Пришел запрос на обновление сервера " + serverName + ", но его нет в базе.");
                }
            } catch (Exception e) {
                log.severe("Не удалось обновить сервер - " + serverName);
                e.printStackTrace();
            }
        }, new String[]{"server.init"});

        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            // The message is the JSON form of one status; its server name becomes the cache key,
            // replacing the previous report.
            BukkitServerStatus status = statusAdapter.fromJson(message);
            statusMap.put(status.getServerName(), status);
            EventProviders.EVENT_PROVIDER.publish(new BukkitServerStatusEvent(status));
        }, new String[]{"server.status"});

        // Runs after both subscriptions are registered, so the initial load happens once listeners
        // exist.
        reload();
    }

    @Override
    public void reload() {
        loadServers();
    }

    private void loadServers() {
        // Clear and refill are separate steps, so a reader during reload can see a partly filled
        // or empty map.
        serverMap.clear();
        // A row that fails in fromRecord ends the whole load, unlike group rows below, which are
        // skipped one by one.
        for (Record record : SQL.getJooq().fetch("SELECT * FROM servers")) {
            BukkitServer server = BukkitServerUtils.fromRecord(record);
            serverMap.put(server.getName(), server);
        }
        serverGroupMap.clear();
        for (Record record : SQL.getJooq().fetch("select name, server_regex from server_groups")) {
            try {
                String name = record.get("name", String.class);
                String serverRegex = record.get("server_regex", String.class);
                // Pattern.compile throws on an invalid regex; the catch below logs it and moves to
                // the next group.
                serverGroupMap.put(name, new BukkitServerGroup(name, Pattern.compile(serverRegex)));
            } catch (Exception e) {
                log.severe("Ошибка в цикле при обработке record: " + record);
                e.printStackTrace();
            }
        }
        log.info("Загруженные сервера:");
        getServers().forEach((server) -> log.info(String.valueOf(server)));
    }

    @Override
    public Collection<BukkitServer> getServers() {
        // A live view of the map, ordered by name, which reflects later puts and clears.
        return serverMap.values();
    }

    @Override
    public Collection<BukkitServerGroup> getGroups() {
        return serverGroupMap.values();
    }

    @Nullable
    @Override
    public BukkitServer getServer(@NotNull String serverName) {
        return serverMap.get(serverName);
    }

    @Nullable
    @Override
    public BukkitServer getServer(int serverId) {
        // Linear scan in name order; with duplicate ids the alphabetically first server wins.
        return serverMap.values().stream().filter(server -> server.getId() == serverId).findFirst().orElse(null);
    }

    @Nullable
    @Override
    public BukkitServerGroup getGroup(String groupName) {
        return serverGroupMap.get(groupName);
    }

    @Override
    public BukkitServer getHub() {
        return hubBalancer.getHub();
    }

    @Override
    public BukkitServerStatus getStatus(String serverName) {
        // Null when no status for this name arrived in the last 30 seconds.
        return statusMap.getIfPresent(serverName);
    }

    public static DefaultBukkitServerService getInstance() {
        return instance;
    }

    /**
     * Hands out the map itself, so callers can change the service's state.
     */
    public ConcurrentSkipListMap<String, BukkitServer> getServerMap() {
        return serverMap;
    }
}
