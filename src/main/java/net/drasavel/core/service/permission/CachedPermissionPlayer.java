package net.drasavel.core.service.permission;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

@Getter
public class CachedPermissionPlayer {

    private final int playerId;
    /**
     * Default groups first, as reinitPermissionPlayer adds them.
     */
    private final Set<CachedPermissionGroup> groups = new LinkedHashSet<>();
    private final Map<Permission, Boolean> permissions = new LinkedHashMap<>();
    /**
     * Filled by recalculatePermissions, highest precedence first.
     */
    private final LinkedList<Map.Entry<Permission, Boolean>> calculatedPermissions = new LinkedList<>();
    /**
     * Answers of earlier checks, cleared on each recalculation.
     */
    private final Map<String, Boolean> cache = new ConcurrentHashMap<>();

    public CachedPermissionPlayer(int playerId) {
        this.playerId = playerId;
    }

    /**
     * The first calculated entry that matches decides: its permission equals the one asked, is
     * '*', or ends in '.*' and the one asked starts with what precedes the '*'. No match is false.
     */
    public boolean hasPermission(String permission) {
        return cache.computeIfAbsent(permission, asked -> {
            for (Map.Entry<Permission, Boolean> entry : calculatedPermissions) {
                String granted = entry.getKey().getPermission();
                if (granted.equals(asked) || granted.equals("*")
                        || (granted.endsWith(".*") && asked.startsWith(granted.substring(0, granted.length() - 1)))) {
                    return entry.getValue();
                }
            }
            return false;
        });
    }
}
