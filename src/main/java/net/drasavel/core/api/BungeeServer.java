/*
 * Immutable Lombok value naming one proxy server by id and name.
 */
package net.drasavel.core.api;

import lombok.Value;

@Value
public class BungeeServer {

    int id;
    String name;
}
