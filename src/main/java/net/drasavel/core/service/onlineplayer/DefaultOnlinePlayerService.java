/*
 * Reads online-player state from Redis and batches every lookup into one pipeline round trip. For
 * each id, ResponseData queues three GETs under the id's key prefix: the player data JSON, the
 * bungee key and the server key. The pipeline must be synced before any ResponseData.get call,
 * because Jedis responses hold no value until then. A player counts as online only if its player
 * data key exists.
 */
package net.drasavel.core.service.onlineplayer;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.drasavel.core.api.OnlinePlayer;
import net.drasavel.core.api.OnlinePlayerService;
import net.drasavel.core.api.Redis;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

import ua.lokha.jediswrapper.JedisPipeline;

@Service
public class DefaultOnlinePlayerService implements OnlinePlayerService {

    private static final Logger log = Logger.getLogger(DefaultOnlinePlayerService.class.getName());

    @Override
    public OnlinePlayer getPlayer(int playerId) {
        // Try-with-resources closes the pipeline only after the responses have been read.
        try (JedisPipeline pipeline = Redis.getJedis().pipelined()) {
            ResponseData responseData = new ResponseData(pipeline, playerId);

            pipeline.sync();
            // Null when the player data key is missing.
            return responseData.get();
        }
    }

    @Override
    public Map<Integer, OnlinePlayer> getPlayers(Collection<Integer> playerIds) {
        // Skips opening a pipeline for an empty request.
        if (playerIds.isEmpty()) return Collections.emptyMap();

        try (JedisPipeline pipeline = Redis.getJedis().pipelined()) {
            // Queues the GETs for every id before the single sync.
            List<ResponseData> response = playerIds.stream()
                    .map(id -> new ResponseData(pipeline, id))
                    .collect(Collectors.toList());

            pipeline.sync();
            Map<Integer, OnlinePlayer> result = Maps.newHashMapWithExpectedSize(playerIds.size());
            for (ResponseData responseData : response) {
                // Offline ids stay in the map with a null value. A duplicate id just overwrites
                // the same entry.
                result.put(responseData.getId(), responseData.get());
            }

            return result;
        }
    }

    @Override
    public Map<Integer, OnlinePlayer> getAllPlayers() {
        // KEYS walks the whole keyspace, and each matching key yields an id; for example,
        // user:42:playerData gives 42.
        Set<String> keys = Redis.getJedis().keys("user:*:playerData");
        List<Integer> ids = new ArrayList<>(keys.size());
        for (String key : keys) {
            try {
                ids.add(Integer.valueOf(StringUtils.substringBetween(key, "user:", ":playerData")));
            } catch (Exception e) {
                log.severe("Ошибка обработки key: " + key);
                e.printStackTrace();
            }
        }

        Map<Integer, OnlinePlayer> players = getPlayers(ids);
        // A key can expire between KEYS and the pipelined GETs, which leaves a null entry.
        // Dropping those entries leaves only online players.
        players.values().removeIf(Objects::isNull);
        return players;
    }

    /**
     * Holds the pending Redis responses for one player id between queuing and sync.
     */
    private static class ResponseData {

        private final int id;
        private final Response<String> playerData;
        private final Response<String> bungeeServerName;
        private final Response<String> bukkitServerName;

        public ResponseData(Pipeline pipeline, int id) {
            this.id = id;
            String domain = OnlinePlayerUtils.getDomain(id);
            this.playerData = pipeline.get(domain + "playerData");
            this.bungeeServerName = pipeline.get(domain + "bungee");
            this.bukkitServerName = pipeline.get(domain + "server");
        }

        public OnlinePlayer get() {
            String playerDataJson = playerData.get();
            if (playerDataJson == null) {
                return null;
            }

            return new OnlinePlayer(
                    OnlinePlayerUtils.PLAYER_DATA_TYPE_ADAPTER.fromJson(playerDataJson),
                    bungeeServerName.get(),
                    bukkitServerName.get()
            );
        }

        public int getId() {
            return id;
        }

        public Response<String> getPlayerData() {
            return playerData;
        }

        public Response<String> getBungeeServerName() {
            return bungeeServerName;
        }

        public Response<String> getBukkitServerName() {
            return bukkitServerName;
        }
    }
}
