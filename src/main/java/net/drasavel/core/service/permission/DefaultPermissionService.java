/*
 * Keeps an in-memory copy of the permission tables (permission names, groups with their default
 * flag and priority, group inheritance and group grants) loaded from SQL, and serves per-player
 * permission data through a Caffeine cache of CachedPermissionPlayer objects. reload rebuilds
 * everything from the database and empties that cache, and lookups by id or name scan the loaded
 * collections. Player-level changes edit the cached player, write SQL, recalculate that player's
 * effective permissions and announce the change locally and over Redis. Group-level edits mutate
 * the shared group object, write SQL and drop every cached player so each is rebuilt. Creating,
 * deleting or reprioritising a group writes SQL and reloads the whole service.
 */
package net.drasavel.core.service.permission;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.EventProviders;
import net.drasavel.core.api.PermissionGroup;
import net.drasavel.core.api.PermissionGroupChangeEvent;
import net.drasavel.core.api.PermissionGroupNotFoundException;
import net.drasavel.core.api.PermissionPlayerChangeEvent;
import net.drasavel.core.api.PermissionService;
import net.drasavel.core.api.PlayerNotFoundException;
import net.drasavel.core.api.PlayerService;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.ReloadableService;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.ServerUtils;
import net.drasavel.core.api.ServiceReloadEvent;

import org.jetbrains.annotations.Nullable;
import org.jooq.Record;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service that also exposes itself through the static instance field, which is set
 * on every reload.
 */
@Service
public class DefaultPermissionService implements ReloadableService, PermissionService {

    private static final Logger log = Logger.getLogger(DefaultPermissionService.class.getName());
    /**
     * Null until reload has run once, so getInstance returns null before Spring's post-construct
     * step.
     */
    private static DefaultPermissionService instance;
    /**
     * Sentinel player with id -1; transformAbsent turns it into null, so a cached ABSENT entry
     * reads as a missing player instead of being loaded again.
     */
    public static final CachedPermissionPlayer ABSENT = new CachedPermissionPlayer(-1);

    /**
     * Not used inside this class except through getPlayerService.
     */
    @Autowired
    private PlayerService playerService;

    /**
     * Linear-scanned list of every known permission; getOrCreatePermission appends to it when a
     * new name is first used.
     */
    private final List<Permission> permissions = new LinkedList<>();
    /**
     * Ordered by CachedPermissionGroup's own comparison; cleared and refilled with new objects on
     * each load.
     */
    private final SortedSet<CachedPermissionGroup> groups = new TreeSet<>();
    /**
     * Holds up to 1000 players, each dropped five minutes after it was loaded, with misses filled
     * by PermissionServiceCacheLoader.
     */
    private final LoadingCache<Integer, CachedPermissionPlayer> cache = Caffeine.newBuilder()
            .maximumSize(1000L)
            .expireAfterWrite(5L, TimeUnit.MINUTES)
            .build(new PermissionServiceCacheLoader(this));

    /**
     * Runs after Spring injection and again whenever a group is created, deleted or reprioritised.
     */
    @PostConstruct
    @Override
    public void reload() {
        instance = this;
        // Cached players point at group objects that loadDB is about to replace, so they are
        // dropped first.
        this.cache.invalidateAll();
        this.loadDB();
    }

    /**
     * Loads in dependency order: permissions, then groups, then inheritance and grants, which both
     * look up the ids loaded before them.
     */
    private void loadDB() {
        // A permission row that fails to convert is logged and skipped, while the later steps
        // throw and abort the load on bad data.
        this.permissions.clear();
        for (Record record : SQL.getJooq().fetch("SELECT `id`, `name` FROM `permissions`")) {
            try {
                this.permissions.add(new Permission(record.get("name", String.class), record.get("id", Integer.class)));
            } catch (Exception e) {
                log.severe("Ошибка создания права " + record);
                e.printStackTrace();
            }
        }
        this.groups.clear();
        SQL.getJooq().fetch("SELECT `id`, `name`, `is_default`, `priority` FROM `permission_groups`")
                .forEach(record -> this.groups.add(new CachedPermissionGroup(
                        record.get("id", int.class),
                        record.get("name", String.class),
                        record.get("is_default", boolean.class),
                        record.get("priority", int.class)
                )));
        // Loading stops here unless at least one row has is_default set.
        if (this.groups.stream().noneMatch(CachedPermissionGroup::isDefault)) {
            throw new IllegalStateException("Нету не одной дефолтной группы прав.");
        }

        // GROUP_CONCAT returns one row per group with its parent ids joined, so "3,5" for group 2
        // adds groups 3 and 5 to group 2's inheritances.
        SQL.getJooq().fetch("SELECT `group_id`, GROUP_CONCAT(group_inheritance_id) AS `inheritances` FROM `permission_group_inheritances` GROUP BY `group_id`")
                .forEach(record -> {
                    Integer groupId = record.get("group_id", int.class);
                    CachedPermissionGroup group = this.getGroupById(groupId);
                    Objects.requireNonNull(group, "group with id " + groupId);
                    // An unknown group id makes requireNonNull throw a NullPointerException with
                    // that id in its message, ending the load.
                    Arrays.stream(record.get("inheritances", String.class).split(",")).map(Integer::parseInt).forEach(inheritanceId -> {
                        CachedPermissionGroup inheritance = this.getGroupById(inheritanceId);
                        Objects.requireNonNull(inheritance, "inheritance group with id " + inheritanceId);
                        group.getInheritances().add(inheritance);
                    });
                });
        // Each row sets a single permission on a group to granted or denied according to
        // is_accept.
        SQL.getJooq().fetch("SELECT `group_id`, `permission_id`, `is_accept` FROM `permission_group_permissions`")
                .forEach(record -> {
                    Integer groupId = record.get("group_id", int.class);
                    CachedPermissionGroup group = this.getGroupById(groupId);
                    Objects.requireNonNull(group, "group with id " + groupId);
                    Integer permissionId = record.get("permission_id", int.class);
                    Permission permission = this.getPermissionById(permissionId);
                    Objects.requireNonNull(permission, "permission with id " + permissionId);
                    group.getPermissions().put(permission, record.get("is_accept", boolean.class));
                });
    }

    /**
     * Linear scan by id; null when nothing matches.
     */
    @Nullable
    public CachedPermissionGroup getGroupById(int groupId) {
        for (CachedPermissionGroup group : this.groups) {
            if (group.getId() == groupId) return group;
        }
        return null;
    }

    /**
     * Returns null on no match, like getGroupById.
     */
    public CachedPermissionGroup getGroupByName(String groupName) {
        for (CachedPermissionGroup group : this.groups) {
            if (group.getName().equals(groupName)) return group;
        }
        return null;
    }

    /**
     * Throwing variant used by most public methods, so an unknown name becomes
     * PermissionGroupNotFoundException.
     */
    public CachedPermissionGroup getGroupByNameOrThrow(String groupName) throws PermissionGroupNotFoundException {
        CachedPermissionGroup group = this.getGroupByName(groupName);
        if (group == null) throw new PermissionGroupNotFoundException(groupName);
        return group;
    }

    @Nullable
    public Permission getPermissionById(int permissionId) {
        for (Permission permission : this.permissions) {
            if (permission.getId() == permissionId) return permission;
        }
        return null;
    }

    @Nullable
    public Permission getPermissionByName(String permissionName) {
        for (Permission permission : this.permissions) {
            if (permission.getName().equals(permissionName)) return permission;
        }
        return null;
    }

    /**
     * Loads through the cache on a miss, then maps the ABSENT sentinel to null.
     */
    public CachedPermissionPlayer getPlayerById(int playerId) {
        return transformAbsent(this.cache.get(playerId));
    }

    public CachedPermissionPlayer getPlayerByIdOrThrow(int playerId) throws PlayerNotFoundException {
        CachedPermissionPlayer player = this.getPlayerById(playerId);
        if (player == null) throw new PlayerNotFoundException(String.valueOf(playerId));
        return player;
    }

    /**
     * Rebuilds a player's stored state: every default group is added first, then the given groups,
     * then the given direct permissions, and the effective list is recomputed.
     */
    public void reinitPermissionPlayer(CachedPermissionPlayer player, List<CachedPermissionGroup> groups, Map<Permission, Boolean> permissions) {
        player.getPermissions().clear();
        player.getGroups().clear();
        // Default groups are added here in memory, so a player has them whether or not they appear
        // in the given list.
        this.groups.stream().filter(CachedPermissionGroup::isDefault).forEach(player.getGroups()::add);
        player.getGroups().addAll(groups);

        player.getPermissions().putAll(permissions);

        this.recalculatePermissions(player);
    }

    /**
     * Precedence rises in put order: inherited groups, then the group itself, then the player's
     * own entries. Inheritance is applied one level deep only, so a grandparent's permissions are
     * not included. Example: parent B grants x, group A denies x, player grants x; the last putAll
     * leaves x granted.
     */
    public void recalculatePermissions(CachedPermissionPlayer player) {
        // A null key would reach hasThisServer and fail on getServerName, so it is removed from
        // both the player's map and the merged one.
        player.getPermissions().remove(null);
        player.getCalculatedPermissions().clear();
        player.getCache().clear();
        // access-ordered: the most recently put entries end up last and are then placed first
        LinkedHashMap<Permission, Boolean> calculate = new LinkedHashMap<>(100, 0.75f, true);
        player.getGroups().forEach(group -> {
            group.getInheritances().forEach(inheritance -> calculate.putAll(inheritance.getPermissions()));
            calculate.putAll(group.getPermissions());
        });
        // The player's direct entries go last so they override anything from groups.
        calculate.putAll(player.getPermissions());
        calculate.remove(null);
        // Only permissions for this server or with no server name are kept; addFirst reverses the
        // iteration order.
        calculate.entrySet().forEach(entry -> {
            if (this.hasThisServer(entry.getKey())) {
                player.getCalculatedPermissions().addFirst(entry);
            }
        });
    }

    /**
     * A permission without a server name applies everywhere; otherwise it applies only when it
     * names the current server.
     */
    private boolean hasThisServer(Permission permission) {
        String serverName = permission.getServerName();
        if (serverName == null) return true;
        try {
            // If this check throws IllegalStateException the permission is treated as belonging to
            // another server.
            return ServerUtils.CURRENT_SERVER_NAME.equals(serverName);
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    /**
     * Throws PlayerNotFoundException when the cache resolves the id to ABSENT; the check itself is
     * done by the cached player.
     */
    @Override
    public boolean hasPermission(int playerId, String permission) throws PlayerNotFoundException {
        CachedPermissionPlayer player = this.getPlayerByIdOrThrow(playerId);
        return player.hasPermission(permission);
    }

    /**
     * Returns the player's cached groups, default ones included, as DTOs; duplicates collapse in
     * the set.
     */
    @Override
    public Set<PermissionGroup> getGroups(int playerId) throws PlayerNotFoundException {
        CachedPermissionPlayer player = this.getPlayerByIdOrThrow(playerId);
        return player.getGroups().stream().map(this::groupToDto).collect(Collectors.toSet());
    }

    /**
     * Copies id, name, default flag and priority so callers never receive the mutable cached
     * group.
     */
    public PermissionGroup groupToDto(CachedPermissionGroup group) {
        return new PermissionGroup(group.getId(), group.getName(), group.isDefault(), group.getPriority());
    }

    @Override
    public Set<String> getGroupsNames(int playerId) throws PlayerNotFoundException {
        CachedPermissionPlayer player = this.getPlayerByIdOrThrow(playerId);
        return player.getGroups().stream().map(CachedPermissionGroup::getName).collect(Collectors.toSet());
    }

    /**
     * Returns every loaded group in the set's sort order.
     */
    @Override
    public List<PermissionGroup> getAllGroups() {
        return this.groups.stream().map(this::groupToDto).collect(Collectors.toList());
    }

    /**
     * Lists only the direct parents, not their own parents.
     */
    @Override
    public List<PermissionGroup> getInheritanceGroups(String groupName) throws PermissionGroupNotFoundException {
        CachedPermissionGroup group = this.getGroupByNameOrThrow(groupName);
        return group.getInheritances().stream().map(this::groupToDto).collect(Collectors.toList());
    }

    @Override
    public boolean addGroup(int playerId, String groupName) throws PlayerNotFoundException, PermissionGroupNotFoundException {
        return this.addGroup(playerId, groupName, null);
    }

    /**
     * A null doneTime is stored as a null expires_on. Returns false without touching SQL when the
     * player already has the group.
     */
    @Override
    public boolean addGroup(int playerId, String groupName, LocalDateTime doneTime) throws PlayerNotFoundException, PermissionGroupNotFoundException {
        CachedPermissionPlayer player = this.getPlayerByIdOrThrow(playerId);
        CachedPermissionGroup group = this.getGroupByNameOrThrow(groupName);
        if (!player.getGroups().add(group)) return false;
        // The row is written after the in-memory add succeeds, so a repeated call inserts nothing.
        SQL.getJooq().execute("INSERT INTO `player_permission_groups`(`player_id`, `group_id`, `expires_on`) VALUES (?,?,?)", playerId, group.getId(), doneTime);

        this.recalculatePermissions(player);
        // The local event is published before the Redis message goes out on another thread.
        EventProviders.EVENT_PROVIDER.publish(new PermissionPlayerChangeEvent(player.getPlayerId()));
        this.notifyPlayerPermissionUpdate(playerId);

        return true;
    }

    /**
     * Extends an existing membership instead of adding a second one; otherwise adds the group
     * expiring at now plus count units, e.g. 7 DAYS gives now + 7 days.
     */
    @Override
    public boolean addGroup(int playerId, String groupName, ChronoUnit type, long count) throws PlayerNotFoundException, PermissionGroupNotFoundException {
        CachedPermissionPlayer player = this.getPlayerByIdOrThrow(playerId);
        CachedPermissionGroup group = this.getGroupByNameOrThrow(groupName);
        // The extension runs asynchronously and changes only the database row, so the cached
        // player and any events are left as they are.
        if (player.getGroups().contains(group)) {
            this.addTimeToGroup(player, group, type, count);
            return true;
        }
        this.addGroup(playerId, groupName, LocalDateTime.now().plus(count, type));
        return true;
    }

    /**
     * Adds the time to the stored expiry, not to now: an expiry of 1 June plus 3 DAYS becomes 4
     * June.
     */
    public void addTimeToGroup(CachedPermissionPlayer player, CachedPermissionGroup group, ChronoUnit unitType, long unit) {
        AsyncScheduler.run(() -> {
            Record record = SQL.getJooq().fetchOne("SELECT `expires_on` FROM `player_permission_groups` WHERE `player_id`=? AND `group_id`=?", player.getPlayerId(), group.getId());
            // Nothing happens when the player has no stored row for this group.
            if (record == null) return;
            LocalDateTime oldExpiresOn = record.get("expires_on", LocalDateTime.class);
            // A null expiry is left alone, so a permanent membership stays permanent.
            if (oldExpiresOn == null) return;
            LocalDateTime newExpiresOn = oldExpiresOn.plus(unit, unitType);
            SQL.getJooq().execute("UPDATE `player_permission_groups` SET `expires_on`=? WHERE `player_id`=? AND `group_id`=?", newExpiresOn, player.getPlayerId(), group.getId());
        });
    }

    /**
     * An unknown group name returns false here rather than throwing as addGroup does.
     */
    @Override
    public boolean removeGroup(int playerId, String groupName) throws PlayerNotFoundException, PermissionGroupNotFoundException {
        CachedPermissionPlayer player = this.getPlayerByIdOrThrow(playerId);
        CachedPermissionGroup group = this.getGroupByName(groupName);
        if (group == null) return false;
        // Default groups cannot be removed from a player; reinitPermissionPlayer would add them
        // back anyway.
        if (group.isDefault()) return false;
        if (!player.getGroups().remove(group)) return false;
        SQL.getJooq().execute("DELETE FROM `player_permission_groups` WHERE `player_id`=? AND `group_id`=?", playerId, group.getId());

        this.recalculatePermissions(player);
        EventProviders.EVENT_PROVIDER.publish(new PermissionPlayerChangeEvent(player.getPlayerId()));
        this.notifyPlayerPermissionUpdate(playerId);
        return true;
    }

    @Override
    public boolean setPermission(int playerId, String permission, boolean allow) throws PlayerNotFoundException {
        return this.setPermission(playerId, permission, allow, null);
    }

    /**
     * put both checks and applies the new value; an unchanged value returns false with no SQL.
     */
    @Override
    public boolean setPermission(int playerId, String permissionString, boolean allow, LocalDateTime doneTime) throws PlayerNotFoundException {
        CachedPermissionPlayer player = this.getPlayerByIdOrThrow(playerId);
        Permission permission = this.getOrCreatePermission(permissionString);
        Boolean previously;
        // When the value changes from true to false, the old row is deleted and a new one
        // inserted, so each player and permission pair has at most one row.
        if ((previously = player.getPermissions().put(permission, allow)) != null) {
            if (previously == allow) return false;
            SQL.getJooq().execute("DELETE FROM `player_permissions` WHERE `player_id`=? AND `permission_id`=?", playerId, permission.getId());
        }
        SQL.getJooq().execute("INSERT INTO `player_permissions`(`player_id`, `permission_id`, `is_accept`, `expires_on`) VALUES (?,?,?,?)", playerId, permission.getId(), allow, doneTime);

        this.recalculatePermissions(player);
        EventProviders.EVENT_PROVIDER.publish(new PermissionPlayerChangeEvent(player.getPlayerId()));
        this.notifyPlayerPermissionUpdate(playerId);
        return true;
    }

    /**
     * Known names come from memory; a new name is inserted and its id read back.
     */
    private Permission getOrCreatePermission(String permissionString) {
        for (Permission permission : this.permissions) {
            if (permission.getName().equals(permissionString)) return permission;
        }
        // INSERT IGNORE skips the insert when the name already exists in the table, and the
        // following SELECT then returns that existing id.
        SQL.getJooq().execute("INSERT IGNORE INTO `permissions`(`name`, `description`) VALUES (?, '')", permissionString);
        Integer id = SQL.getJooq().fetchOne("SELECT `id` FROM `permissions` WHERE `name`=? LIMIT 1", permissionString).get("id", int.class);
        Permission permission = new Permission(permissionString, id);
        this.permissions.add(permission);
        return permission;
    }

    /**
     * Returns false when the player has no direct entry for the name; the permission is still
     * created if the name was unknown.
     */
    @Override
    public boolean removePermission(int playerId, String permissionString) throws PlayerNotFoundException {
        CachedPermissionPlayer player = this.getPlayerByIdOrThrow(playerId);
        Permission permission = this.getOrCreatePermission(permissionString);
        Boolean previously = player.getPermissions().remove(permission);
        if (previously == null) return false;
        SQL.getJooq().execute("DELETE FROM `player_permissions` WHERE `player_id`=? AND `permission_id`=?", playerId, permission.getId());
        this.recalculatePermissions(player);
        EventProviders.EVENT_PROVIDER.publish(new PermissionPlayerChangeEvent(player.getPlayerId()));
        this.notifyPlayerPermissionUpdate(playerId);
        return true;
    }

    /**
     * Reads the database directly, so only players with a stored membership row appear, whatever
     * its expiry.
     */
    @Override
    public List<Integer> getPlayerIds(String groupName) throws PermissionGroupNotFoundException {
        CachedPermissionGroup group = this.getGroupByNameOrThrow(groupName);
        return SQL.getJooq().fetch("select player_id from player_permission_groups where group_id = ?", group.getId())
                .map(record -> record.get("player_id", int.class));
    }

    /**
     * Lists.transform is a live view, so names added later by getOrCreatePermission show up in the
     * returned list.
     */
    @Override
    public List<String> getKnownPermissions() {
        return Collections.unmodifiableList(Lists.transform(this.permissions, Permission::getName));
    }

    /**
     * Returns the player's direct entries only, not the calculated ones, in the map's iteration
     * order.
     */
    @Override
    public Map<String, Boolean> getPermissions(int playerId) throws PlayerNotFoundException {
        CachedPermissionPlayer player = this.getPlayerByIdOrThrow(playerId);
        HashMap<String, Boolean> result = Maps.newLinkedHashMapWithExpectedSize(player.getPermissions().size());
        for (Map.Entry<Permission, Boolean> entry : player.getPermissions().entrySet()) {
            result.put(entry.getKey().getName(), entry.getValue());
        }
        return result;
    }

    /**
     * The group's own grants only; inherited groups' grants are not merged in.
     */
    @Override
    public Map<String, Boolean> getPermissions(String groupName) throws PermissionGroupNotFoundException {
        CachedPermissionGroup group = this.getGroupByNameOrThrow(groupName);
        HashMap<String, Boolean> result = Maps.newLinkedHashMapWithExpectedSize(group.getPermissions().size());
        for (Map.Entry<Permission, Boolean> entry : group.getPermissions().entrySet()) {
            result.put(entry.getKey().getName(), entry.getValue());
        }
        return result;
    }

    /**
     * New groups get priority 0. Returns false when the name is already taken.
     */
    @Override
    public boolean createGroup(String groupName, boolean isDefault) {
        if (this.getGroupByName(groupName) != null) return false;

        // The group only becomes visible after the full reload that follows.
        SQL.getJooq().execute("INSERT INTO `permission_groups`(`name`, `is_default`, `priority`) VALUES (?,?,0)", groupName, isDefault);

        this.reload();
        EventProviders.EVENT_PROVIDER.publish(new ServiceReloadEvent(this));
        return true;
    }

    /**
     * Returns false for an unknown name.
     */
    @Override
    public boolean removeGroup(String groupName) {
        CachedPermissionGroup group = this.getGroupByName(groupName);
        if (group == null) return false;
        // The last default group stays, since the service can't load without one.
        if (group.isDefault() && this.groups.stream().filter(CachedPermissionGroup::isDefault).count() == 1) return false;

        // The full reload that follows drops this group from memory and empties the player cache.
        SQL.getJooq().execute("DELETE FROM `permission_groups` WHERE `id`=?", group.getId());

        this.reload();
        EventProviders.EVENT_PROVIDER.publish(new ServiceReloadEvent(this));
        return true;
    }

    @Override
    public PermissionGroup getGroup(String groupName) {
        CachedPermissionGroup group = this.getGroupByName(groupName);
        return group == null ? null : this.groupToDto(group);
    }

    /**
     * Returns false without writing when the priority is already the requested value.
     */
    @Override
    public boolean setPriority(String groupName, int priority) throws PermissionGroupNotFoundException {
        CachedPermissionGroup group = this.getGroupByNameOrThrow(groupName);
        if (group.getPriority() == priority) return false;

        SQL.getJooq().execute("UPDATE `permission_groups` SET `priority`=? WHERE `id`=?", priority, group.getId());
        // A cached group's priority is fixed and orders the groups, so they are loaded again.
        this.reload();

        // The group object fetched before the reload is used only for its name in the event.
        this.onChangeGroup(group);
        return true;
    }

    /**
     * Cached players hold calculated permissions derived from groups, so all of them are dropped
     * and rebuilt on next access; then listeners are told which group changed.
     */
    private void onChangeGroup(CachedPermissionGroup group) {
        this.cache.invalidateAll();
        EventProviders.EVENT_PROVIDER.publish(new PermissionGroupChangeEvent(group.getName()));
    }

    /**
     * Sent on another thread to the Redis channel "permission.update" as the current server name,
     * a colon and the id, e.g. id 42 ends in ":42".
     */
    private void notifyPlayerPermissionUpdate(int playerId) {
        AsyncScheduler.run(() -> Redis.getJedis().publish("permission.update", String.format("%s:%d", ServerUtils.CURRENT_SERVER_NAME, playerId)));
    }

    /**
     * Returns false when the parent is already inherited; the change is applied in memory, stored,
     * and then every cached player is dropped.
     */
    @Override
    public boolean addInheritanceGroup(String groupName, String inheritanceGroupName) throws PermissionGroupNotFoundException {
        CachedPermissionGroup group = this.getGroupByNameOrThrow(groupName);
        CachedPermissionGroup inheritance = this.getGroupByNameOrThrow(inheritanceGroupName);
        if (!group.getInheritances().add(inheritance)) return false;

        SQL.getJooq().execute("INSERT INTO `permission_group_inheritances`(`group_id`, `group_inheritance_id`) VALUES (?,?)", group.getId(), inheritance.getId());

        this.onChangeGroup(group);
        return true;
    }

    /**
     * An unknown parent name returns false, while an unknown child name throws.
     */
    @Override
    public boolean removeInheritanceGroup(String groupName, String inheritanceGroupName) throws PermissionGroupNotFoundException {
        CachedPermissionGroup group = this.getGroupByNameOrThrow(groupName);
        CachedPermissionGroup inheritance = this.getGroupByName(inheritanceGroupName);
        if (inheritance == null) return false;
        if (!group.getInheritances().remove(inheritance)) return false;

        SQL.getJooq().execute("DELETE FROM `permission_group_inheritances` WHERE `group_id`=? AND `group_inheritance_id`=?", group.getId(), inheritance.getId());

        this.onChangeGroup(group);
        return true;
    }

    /**
     * Replaces all of a group's grants with the given map, creating any unknown permission names
     * along the way.
     */
    @Override
    public boolean setPermissions(String groupName, Map<String, Boolean> permissionsStrings) throws PermissionGroupNotFoundException {
        CachedPermissionGroup group = this.getGroupByNameOrThrow(groupName);
        Map<Permission, Boolean> permissions = Maps.newLinkedHashMapWithExpectedSize(permissionsStrings.size());
        for (Map.Entry<String, Boolean> entry : permissionsStrings.entrySet()) {
            Permission permission = this.getOrCreatePermission(entry.getKey());
            permissions.put(permission, entry.getValue());
        }

        // Map equality ignores order, so the same grants in another order return false with no
        // SQL.
        if (permissions.equals(group.getPermissions())) return false;
        group.getPermissions().clear();
        group.getPermissions().putAll(permissions);

        // The stored grants are replaced as a whole: delete every row, then insert the new ones in
        // one statement.
        SQL.getJooq().execute("DELETE FROM `permission_group_permissions` WHERE `group_id`=?", group.getId());
        // An empty map stops after the delete, since an INSERT with no value tuples is not valid
        // SQL. For group 4 with ids 10 and 11 the tuples are "(4,10,true),(4,11,false)".
        if (!group.getPermissions().isEmpty()) {
            SQL.getJooq().execute("INSERT INTO `permission_group_permissions`(`group_id`, `permission_id`, `is_accept`) VALUES " +
                    group.getPermissions().entrySet().stream()
                            .map(entry -> "(" + group.getId() + "," + entry.getKey().getId() + "," + entry.getValue() + ")")
                            .collect(Collectors.joining(","))
            );
        }

        this.onChangeGroup(group);
        return true;
    }

    /**
     * Same change detection as the player variant: an unchanged value returns false, a changed one
     * replaces the row.
     */
    @Override
    public boolean setPermission(String groupName, String permissionString, boolean allow) throws PermissionGroupNotFoundException {
        CachedPermissionGroup group = this.getGroupByNameOrThrow(groupName);
        Permission permission = this.getOrCreatePermission(permissionString);
        Boolean previously;
        if ((previously = group.getPermissions().put(permission, allow)) != null) {
            if (previously == allow) return false;
            SQL.getJooq().execute("DELETE FROM `permission_group_permissions` WHERE `group_id`=? AND `permission_id`=?", group.getId(), permission.getId());
        }
        SQL.getJooq().execute("INSERT INTO `permission_group_permissions`(`group_id`, `permission_id`, `is_accept`) VALUES (?,?,?)", group.getId(), permission.getId(), allow);

        this.onChangeGroup(group);
        return true;
    }

    /**
     * Returns false when the group has no entry for the name, though an unknown name is still
     * created by getOrCreatePermission.
     */
    @Override
    public boolean removePermission(String groupName, String permissionString) throws PermissionGroupNotFoundException {
        CachedPermissionGroup group = this.getGroupByNameOrThrow(groupName);
        Permission permission = this.getOrCreatePermission(permissionString);
        Boolean previously = group.getPermissions().remove(permission);
        if (previously == null) return false;
        SQL.getJooq().execute("DELETE FROM `permission_group_permissions` WHERE `group_id`=? AND `permission_id`=?", group.getId(), permission.getId());
        this.onChangeGroup(group);
        return true;
    }

    /**
     * getAll loads every id that is not yet cached, then keeps the results in the cache.
     */
    @Override
    public void preloadCache(Collection<Integer> playerIds) {
        this.cache.getAll(playerIds);
    }

    /**
     * Drops one player so the next lookup loads them again.
     */
    @Override
    public void removeCache(int playerId) {
        this.cache.invalidate(playerId);
    }

    /**
     * Compares by identity, so only the shared ABSENT object maps to null.
     */
    public static CachedPermissionPlayer transformAbsent(CachedPermissionPlayer permissionPlayer) {
        if (permissionPlayer == ABSENT) return null;
        return permissionPlayer;
    }

    public static DefaultPermissionService getInstance() {
        return instance;
    }

    public PlayerService getPlayerService() {
        return playerService;
    }

    /**
     * Exposes the live cache, so callers can read or invalidate players directly.
     */
    public LoadingCache<Integer, CachedPermissionPlayer> getCache() {
        return cache;
    }
}
