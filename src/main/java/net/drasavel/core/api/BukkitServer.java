/*
 * Immutable Lombok value for one game server: ids, names, online limit, socket address.
 */
package net.drasavel.core.api;

import java.net.InetSocketAddress;

import lombok.Value;

@Value
public class BukkitServer {

    int id;
    String name;
    String displayName;
    int onlineLimit;
    InetSocketAddress address;
}
