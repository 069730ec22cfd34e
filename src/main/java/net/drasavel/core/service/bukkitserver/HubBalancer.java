/*
 * Picks the hub server a player should be sent to.
 */
package net.drasavel.core.service.bukkitserver;

import net.drasavel.core.api.BukkitServer;

public interface HubBalancer {

    BukkitServer getHub();
}
