/*
 * Lookups of proxy servers, all listed or one by name or id, and of the status a proxy published,
 * each single lookup declared nullable.
 */
package net.drasavel.core.api;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

public interface BungeeServerService {

    Collection<BungeeServer> getServers();

    @Nullable BungeeServer getServer(String serverName);

    @Nullable BungeeServer getServer(int serverId);

    @Nullable BungeeServerStatus getStatus(String bungeeName);
}
