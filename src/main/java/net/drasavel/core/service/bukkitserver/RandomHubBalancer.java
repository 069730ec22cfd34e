/*
 * Builds the hub list afresh on every call from the server service, so servers added or removed
 * count at once. A server is a hub when its name starts with "hub"; if none match,
 * NoSuchElementException is thrown rather than null returned.
 */
package net.drasavel.core.service.bukkitserver;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import net.drasavel.core.api.BukkitServer;
import net.drasavel.core.api.BukkitServerService;

/**
 * Picks a server at random among the hubs, the servers whose name starts with "hub".
 */
public class RandomHubBalancer implements HubBalancer {

    private final BukkitServerService serverService;

    public RandomHubBalancer(BukkitServerService serverService) {
        this.serverService = serverService;
    }

    @Override
    public BukkitServer getHub() {
        List<BukkitServer> hubs = serverService.getServers().stream()
                .filter(server -> server.getName().startsWith("hub"))
                .collect(Collectors.toList());
        if (hubs.isEmpty()) {
            throw new NoSuchElementException("не найден хаб");
        }
        // With three hubs nextInt(3) yields 0 to 2, each equally likely.
        return hubs.get(ThreadLocalRandom.current().nextInt(hubs.size()));
    }
}
