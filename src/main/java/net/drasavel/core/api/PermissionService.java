/*
 * Permissions of players and of groups, each player-keyed call declaring PlayerNotFoundException
 * and each group-keyed call declaring PermissionGroupNotFoundException when one can fail. For
 * players it checks a permission, lists groups and permissions, adds or removes a group and sets
 * or removes a single permission. For groups it creates and removes groups, sets priority,
 * inherited groups and permissions, and lists the players in a group. createGroup,
 * removeGroup(String) and getGroup declare no exception. The caching calls work on player ids
 * only.
 */
package net.drasavel.core.api;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface PermissionService {

    boolean hasPermission(int playerId, String permission) throws PlayerNotFoundException;

    Set<PermissionGroup> getGroups(int playerId) throws PlayerNotFoundException;

    Set<String> getGroupsNames(int playerId) throws PlayerNotFoundException;

    List<PermissionGroup> getAllGroups();

    List<PermissionGroup> getInheritanceGroups(String groupName) throws PermissionGroupNotFoundException;

    boolean addGroup(int playerId, String groupName) throws PlayerNotFoundException, PermissionGroupNotFoundException;

    /**
     * The three addGroup overloads differ only in the end given: none, a LocalDateTime, or a count
     * of ChronoUnit units.
     */
    boolean addGroup(int playerId, String groupName, LocalDateTime doneTime) throws PlayerNotFoundException, PermissionGroupNotFoundException;

    boolean addGroup(int playerId, String groupName, ChronoUnit type, long count) throws PlayerNotFoundException, PermissionGroupNotFoundException;

    boolean removeGroup(int playerId, String groupName) throws PlayerNotFoundException, PermissionGroupNotFoundException;

    boolean setPermission(int playerId, String permission, boolean allow) throws PlayerNotFoundException;

    boolean setPermission(int playerId, String permission, boolean allow, LocalDateTime doneTime) throws PlayerNotFoundException;

    boolean removePermission(int playerId, String permission) throws PlayerNotFoundException;

    List<Integer> getPlayerIds(String groupName) throws PermissionGroupNotFoundException;

    List<String> getKnownPermissions();

    /**
     * Permission names map to true when allowed and false when denied, as set through
     * setPermission's allow flag.
     */
    Map<String, Boolean> getPermissions(int playerId) throws PlayerNotFoundException;

    Map<String, Boolean> getPermissions(String groupName) throws PermissionGroupNotFoundException;

    boolean createGroup(String groupName, boolean isDefault);

    boolean removeGroup(String groupName);

    PermissionGroup getGroup(String groupName);

    boolean setPriority(String groupName, int priority) throws PermissionGroupNotFoundException;

    boolean addInheritanceGroup(String groupName, String inheritanceGroupName) throws PermissionGroupNotFoundException;

    boolean removeInheritanceGroup(String groupName, String inheritanceGroupName) throws PermissionGroupNotFoundException;

    boolean setPermissions(String groupName, Map<String, Boolean> permissions) throws PermissionGroupNotFoundException;

    boolean setPermission(String groupName, String permission, boolean allow) throws PermissionGroupNotFoundException;

    boolean removePermission(String groupName, String permission) throws PermissionGroupNotFoundException;

    void preloadCache(Collection<Integer> playerIds);

    void removeCache(int playerId);
}
