/*
 * Caffeine cache loader that builds each player's cached permission state from the
 * player_permission_groups and player_permissions tables. Single and bulk loads both go through
 * the same two bulk queries. These queries skip rows for unknown groups or permissions, delete
 * expired rows from the database as a side effect, and return an entry for every requested id. A
 * player with no groups or permissions is checked against the player service. If it has no player
 * data, the shared ABSENT marker is cached in its place. Otherwise reinitPermissionPlayer fills a
 * new CachedPermissionPlayer.
 */
package net.drasavel.core.service.permission;

import com.github.benmanes.caffeine.cache.CacheLoader;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.SQL;

import org.jooq.Record;
import org.jooq.Result;
import org.jooq.impl.DSL;

public final class PermissionServiceCacheLoader implements CacheLoader<Integer, CachedPermissionPlayer> {

    private static final Logger log = Logger.getLogger(PermissionServiceCacheLoader.class.getName());

    /**
     * Supplies group and permission lookups by id, the player service, and the final
     * initialization of each loaded player.
     */
    private final DefaultPermissionService permissionService;

    public PermissionServiceCacheLoader(DefaultPermissionService permissionService) {
        this.permissionService = permissionService;
    }

    @Override
    public CachedPermissionPlayer load(Integer key) throws Exception {
        // Reuses the bulk queries with a one-element list. Both returned maps then contain the
        // key, so the two get calls below never return null.
        List<Integer> keys = Collections.singletonList(key);

        List<CachedPermissionGroup> groups = bulkLoadPlayerGroups(keys).get(key);
        Map<Permission, Boolean> permissions = bulkLoadPermissions(keys).get(key);

        // Only players with nothing stored need the extra player lookup, which tells a real player
        // without permissions apart from an unknown id.
        if (groups.isEmpty() && permissions.isEmpty()) {
            PlayerData playerData = permissionService.getPlayerService().getPlayer(key);
            if (playerData == null) {
                return DefaultPermissionService.ABSENT;
            }
        }

        CachedPermissionPlayer player = new CachedPermissionPlayer(key);
        permissionService.reinitPermissionPlayer(player, groups, permissions);
        return player;
    }

    /**
     * Loads any number of players with two permission queries and at most one player-service call.
     */
    public Map<Integer, CachedPermissionPlayer> loadAll(Iterable<? extends Integer> newKeys) throws Exception {
        Collection<Integer> playerIds;
        // Collections are used as given. Other iterables are copied so they can be walked more
        // than once.
        if (newKeys instanceof Collection) {
            playerIds = (Collection<Integer>) newKeys;
        } else {
            playerIds = new ArrayList<>();
            Iterables.addAll(playerIds, newKeys);
        }

        Map<Integer, CachedPermissionPlayer> result = Maps.newHashMapWithExpectedSize(playerIds.size());

        List<Integer> emptyPlayers = null;
        Map<Integer, List<CachedPermissionGroup>> permissionGroups = bulkLoadPlayerGroups(playerIds);
        Map<Integer, Map<Permission, Boolean>> permissions = bulkLoadPermissions(playerIds);
        for (Integer playerId : playerIds) {
            // Every id has an entry in both maps, because the bulk loaders fill gaps with empty
            // values.
            if (permissionGroups.get(playerId).isEmpty() && permissions.get(playerId).isEmpty()) {
                if (emptyPlayers == null) {
                    emptyPlayers = new ArrayList<>();
                }
                emptyPlayers.add(playerId);
            }
        }

        if (emptyPlayers != null) {
            Map<Integer, PlayerData> players = permissionService.getPlayerService().getPlayers(emptyPlayers);
            // Only ids mapped to null become ABSENT. Ids that the player service leaves out of its
            // map fall through and are built like any other player.
            players.forEach((id, data) -> {
                if (data == null) {
                    result.put(id, DefaultPermissionService.ABSENT);
                }
            });
        }

        // Every id not already marked ABSENT gets a fresh player, including existing players with
        // nothing stored.
        playerIds.forEach(id -> {
            if (!result.containsKey(id)) {
                CachedPermissionPlayer cachedPermissionPlayer = new CachedPermissionPlayer(id);
                permissionService.reinitPermissionPlayer(cachedPermissionPlayer, permissionGroups.get(id), permissions.get(id));
                result.put(id, cachedPermissionPlayer);
            }
        });
        return result;
    }

    private Map<Integer, List<CachedPermissionGroup>> bulkLoadPlayerGroups(Collection<Integer> playerIds) {
        if (playerIds == null || playerIds.isEmpty()) {
            return Collections.emptyMap();
        }

        LocalDateTime now = LocalDateTime.now();
        List<Integer> expiredGroups = null;
        // DSL.list turns the ids into a comma-separated list of bind values, so the single IN
        // placeholder covers every id.
        Result<Record> groupsResult = SQL.getJooq().fetch("SELECT `id`, `player_id`, `group_id`, `expires_on` FROM `player_permission_groups` WHERE `player_id` IN (?)",
                DSL.list(Collections2.transform(playerIds, DSL::val)));
        Map<Integer, List<CachedPermissionGroup>> playerGroups = Maps.newHashMapWithExpectedSize(playerIds.size());

        for (Record record : groupsResult) {
            CachedPermissionGroup group = permissionService.getGroupById(record.get("group_id", int.class));
            // Rows whose group the service does not know are ignored but left in the table.
            if (group == null) continue;

            int playerId = record.get("player_id", int.class);
            LocalDateTime expiresOn = record.get("expires_on", LocalDateTime.class);
            // A null expires_on means the group never expires. A group counts as expired only once
            // its time is strictly before now.
            if (expiresOn != null && expiresOn.isBefore(now)) {
                log.info("У игрока " + playerId + " закончилось действие группы прав " + group.getName() + ", удаляем ее...");
                if (expiredGroups == null) {
                    expiredGroups = new ArrayList<>();
                }
                expiredGroups.add(record.get("id", int.class));
            } else {
                playerGroups.computeIfAbsent(playerId, k -> new ArrayList<>()).add(group);
            }
        }

        if (expiredGroups != null && !expiredGroups.isEmpty()) {
            // Removes all expired rows found in this pass in one statement.
            SQL.getJooq().execute("DELETE FROM `player_permission_groups` WHERE `id` IN (?)", DSL.list(Lists.transform(expiredGroups, DSL::val)));
        }

        // Ids with no valid rows get an immutable empty list, so callers never see a missing key.
        playerIds.forEach(id -> playerGroups.computeIfAbsent(id, i -> Collections.emptyList()));
        return playerGroups;
    }

    private Map<Integer, Map<Permission, Boolean>> bulkLoadPermissions(Collection<Integer> playerIds) {
        if (playerIds == null || playerIds.isEmpty()) {
            return Collections.emptyMap();
        }

        LocalDateTime now = LocalDateTime.now();
        List<Integer> expiredPermissions = null;
        Result<Record> permissionsResult = SQL.getJooq().fetch("SELECT `id`, `player_id`, `permission_id`, `is_accept`, `expires_on` FROM `player_permissions` WHERE `player_id` IN (?)",
                DSL.list(Collections2.transform(playerIds, DSL::val)));
        Map<Integer, Map<Permission, Boolean>> result = Maps.newHashMapWithExpectedSize(playerIds.size());

        for (Record record : permissionsResult) {
            Permission permission = permissionService.getPermissionById(record.get("permission_id", int.class));
            if (permission == null) continue;

            int playerId = record.get("player_id", int.class);
            LocalDateTime expiresOn = record.get("expires_on", LocalDateTime.class);
            if (expiresOn != null && expiresOn.isBefore(now)) {
                log.info("У игрока " + playerId + " закончилось действие права " + permission.getName() + ", удаляем его...");
                if (expiredPermissions == null) {
                    expiredPermissions = new ArrayList<>();
                }
                expiredPermissions.add(record.get("id", int.class));
            } else {
                // Permissions go into an access-ordered LinkedHashMap (the true flag), keyed by
                // permission with is_accept as the value. If one player has the same permission
                // twice, the last row read wins.
                result.computeIfAbsent(playerId, k -> new LinkedHashMap<>(16, 0.75f, true))
                        .put(permission, record.get("is_accept", boolean.class));
            }
        }

        if (expiredPermissions != null && !expiredPermissions.isEmpty()) {
            SQL.getJooq().execute("DELETE FROM `player_permissions` WHERE `id` IN (?)", DSL.list(Lists.transform(expiredPermissions, DSL::val)));
        }

        // Fills gaps the same way as for groups, here with an immutable empty map.
        playerIds.forEach(id -> result.computeIfAbsent(id, i -> Collections.emptyMap()));
        return result;
    }

}
