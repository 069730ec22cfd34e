/*
 * Builds a BukkitServer from one row of the servers table, splitting the host column into a host
 * name and a port.
 */
package net.drasavel.core.service.bukkitserver;

import com.google.common.net.HostAndPort;

import java.net.InetSocketAddress;

import net.drasavel.core.api.BukkitServer;

import org.jooq.Record;

public class BukkitServerUtils {

    public static BukkitServer fromRecord(Record serverRecord) {
        String host = serverRecord.get("host", String.class);
        HostAndPort hostAndPort = HostAndPort.fromString(host);
        return new BukkitServer(
                serverRecord.get("id", int.class),
                serverRecord.get("name", String.class),
                serverRecord.get("display_name", String.class),
                serverRecord.get("online_limit", int.class),
                new InetSocketAddress(hostAndPort.getHost(), hostAndPort.getPortOrDefault(25565))
        );
    }

    /**
     * Only static helpers, so no instances.
     */
    private BukkitServerUtils() {
    }
}
