// Stand-in for the craftapi library, which no registry serves: only the members the core calls.
package com.github.games647.craftapi;

import java.util.UUID;

public final class UUIDAdapter {

    /**
     * A 32-hex-digit id without dashes to a UUID.
     */
    public static UUID parseId(String id) {
        return new UUID(Long.parseUnsignedLong(id.substring(0, 16), 16), Long.parseUnsignedLong(id.substring(16, 32), 16));
    }

    private UUIDAdapter() {
    }
}
