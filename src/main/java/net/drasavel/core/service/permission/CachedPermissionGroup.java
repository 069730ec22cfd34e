/*
 * Holds one permission group in memory: its table fields, the groups it inherits and its own
 * grants and denials, both in insertion order, and an ordering for sorting groups.
 */
package net.drasavel.core.service.permission;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

/**
 * Ordered by priority, then by id, so distinct groups never compare as equal.
 */
@Getter
public class CachedPermissionGroup implements Comparable<CachedPermissionGroup> {

    private final int id;
    private final String name;
    private final boolean isDefault;
    private final int priority;
    private final Set<CachedPermissionGroup> inheritances = new LinkedHashSet<>();
    private final Map<Permission, Boolean> permissions = new LinkedHashMap<>();

    public CachedPermissionGroup(int id, String name, boolean isDefault, int priority) {
        this.id = id;
        this.name = name;
        this.isDefault = isDefault;
        this.priority = priority;
    }

    @Override
    public int compareTo(CachedPermissionGroup other) {
        int result = Integer.compare(priority, other.priority);
        // Integer.compare cannot overflow as subtraction could; priorities 10 and 10 with ids 3
        // and 7 give -1, so group 3 sorts first.
        return result != 0 ? result : Integer.compare(id, other.id);
    }
}
