package net.drasavel.core.service.bukkitserver;

import java.util.regex.Pattern;

/**
 * A named group of servers: those whose whole name matches the pattern.
 */
public class BukkitServerGroup {

    private final String name;
    private final Pattern pattern;

    public BukkitServerGroup(String name, Pattern pattern) {
        this.name = name;
        this.pattern = pattern;
    }

    public String getName() {
        return name;
    }

    public boolean hasServer(String serverName) {
        return pattern.matcher(serverName).matches();
    }
}
