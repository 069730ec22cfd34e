/*
 * Immutable value for a permission group: id, name, default flag, priority.
 */
package net.drasavel.core.api;

import lombok.Value;

@Value
public class PermissionGroup {

    int id;
    String name;
    boolean isDefault;
    int priority;
}
