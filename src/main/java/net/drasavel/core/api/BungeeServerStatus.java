package net.drasavel.core.api;

import lombok.Getter;

/**
 * What a proxy publishes on 'bungee.status', as JSON.
 */
@Getter
public class BungeeServerStatus {

    private String bungeeName;
}
