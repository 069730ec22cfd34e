/*
 * Defines lookups over a set of Bukkit servers by name, id or group, plus derived queries built
 * only from those lookups. The default methods compose the abstract ones: getAuth and
 * getGlobalOnline scan getServers, the online count per server comes from getStatus, and the
 * deprecated group helpers resolve a group through getGroup before filtering the full server list.
 */
package net.drasavel.core.api;

import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import net.drasavel.core.service.bukkitserver.BukkitServerGroup;

import org.jetbrains.annotations.Nullable;

public interface BukkitServerService {

    @Nullable BukkitServer getServer(String serverName);

    @Nullable BukkitServer getServer(int id);

    Collection<BukkitServer> getServers();

    @Nullable BukkitServerStatus getStatus(String name);

    BukkitServer getHub();

    /**
     * Returns the first server, in the collection's iteration order, whose name starts with
     * "auth"; when none matches it throws NoSuchElementException instead of returning null.
     */
    default BukkitServer getAuth() {
        return getServers().stream()
                .filter(server -> server.getName().startsWith("auth"))
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException("не найден сервер авторизации"));
    }

    /**
     * Sums online names across all servers, with a server that has no status counting as zero; for
     * example, statuses holding 3 names, null and 5 names give 8.
     */
    default int getGlobalOnline() {
        return getServers().stream().mapToInt(server -> {
            BukkitServerStatus status = getStatus(server.getName());
            return status == null ? 0 : status.getOnlineNames().size();
        }).sum();
    }

    @Deprecated
    default List<BukkitServer> getServers(String groupName) {
        BukkitServerGroup serverGroup = getGroup(groupName);
        if (serverGroup == null) {
            return Collections.emptyList();
        }
        return getServers().stream().filter(server -> serverGroup.hasServer(server.getName())).collect(Collectors.toList());
    }

    @Deprecated
    Collection<BukkitServerGroup> getGroups();

    @Deprecated
    BukkitServerGroup getGroup(String groupName);

    @Deprecated
    default @Nullable BukkitServer getByNameOrGroup(String nameOrGroup) {
        BukkitServer result = getServer(nameOrGroup);
        if (result != null) {
            return result;
        }
        BukkitServerGroup group = getGroup(nameOrGroup);
        if (group != null) {
            // Takes the first server of the group's filtered list, and leaves result null when
            // that list is empty.
            result = Iterables.getFirst(getServers(group.getName()), null);
        }
        return result;
    }

}
