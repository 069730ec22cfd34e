/*
 * Checked exception whose message is the missing group's name.
 */
package net.drasavel.core.api;

public class PermissionGroupNotFoundException extends Exception {

    public PermissionGroupNotFoundException(String groupName) {
        super(groupName);
    }
}
