package net.drasavel.core.api;

import java.util.List;

import lombok.Getter;

/**
 * What a server publishes on 'server.status', as JSON.
 */
@Getter
public class BukkitServerStatus {

    private String serverName;
    private List<String> onlineNames;
}
