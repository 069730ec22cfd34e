package net.drasavel.core.service.permission;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A permission as stored in `permissions`. A name "hub-1:fly" is "fly" on the server hub-1 alone;
 * a name without ':' is for every server.
 */
@Getter
@ToString
@EqualsAndHashCode
public class Permission {

    private final String name;
    private final int id;
    private final String serverName;
    /**
     * The name without its server part.
     */
    private final String permission;

    public Permission(String name, int id) {
        this.name = name;
        this.id = id;
        int colon = name.indexOf(':');
        this.serverName = colon < 0 ? null : name.substring(0, colon);
        this.permission = name.substring(colon + 1);
    }
}
