/*
 * Finds a player's UUID by name, or null when none.
 */
package net.drasavel.core.api;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public interface MojangService {

    @Nullable UUID getUuid(String playerName);
}
