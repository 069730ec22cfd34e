/*
 * Drives the shared core's PermissionService through groups, grants and denials, inheritance,
 * wildcards, server-bound names, timed and expired group rows, priorities and the default group,
 * checking both hasPermission and the rows it leaves in the tables. Database and service are
 * shared by all tests, so each test makes players and groups with names of its own, and the one
 * that unsets the default group puts it back in finally.
 */
package net.drasavel.core.service;

import static net.drasavel.core.TestCore.bean;
import static net.drasavel.core.TestCore.number;
import static net.drasavel.core.TestCore.player;
import static net.drasavel.core.TestCore.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import net.drasavel.core.api.PermissionGroup;

import net.drasavel.core.api.PermissionGroupNotFoundException;
import net.drasavel.core.api.PermissionService;
import net.drasavel.core.api.PlayerNotFoundException;
import net.drasavel.core.api.ReloadableService;

import org.junit.jupiter.api.Test;

class PermissionServiceTest {

    private final PermissionService permissions = bean(PermissionService.class);

    @Test
    void groupForATimeGrantsItsPermissionsAndTheRowsStand() throws Exception {
        int player = player("PermTimed");
        assertTrue(permissions.createGroup("timed", false));
        assertTrue(permissions.setPermission("timed", "home.set", true));
        // Adds the group for one day, stored as expires_on.
        assertTrue(permissions.addGroup(player, "timed", ChronoUnit.DAYS, 1));

        assertTrue(permissions.hasPermission(player, "home.set"));
        assertFalse(permissions.hasPermission(player, "home.delete"));
        LocalDateTime expires = sql().fetchOne("SELECT expires_on FROM player_permission_groups WHERE player_id = ?", player)
                .get(0, LocalDateTime.class);
        // More than 23 hours ahead leaves room for the time the test itself takes.
        assertTrue(expires.isAfter(LocalDateTime.now().plusHours(23)));
        // The grant is stored as a row with is_accept set.
        assertEquals(1, number("SELECT COUNT(*) FROM permission_group_permissions gp JOIN permissions p ON p.id = gp.permission_id "
                + "JOIN permission_groups g ON g.id = gp.group_id WHERE g.name = 'timed' AND p.name = 'home.set' AND gp.is_accept"));
    }

    @Test
    void grantsDeniesInheritanceWildcardsServersAndOwnPermissions() throws Exception {
        int player = player("PermRules");
        permissions.createGroup("helper", false);
        permissions.createGroup("moder", false);
        permissions.setPermission("helper", "chat.color", true);
        permissions.setPermission("helper", "chat.spam", false);
        // moder inherits helper's grant and denial.
        permissions.addInheritanceGroup("moder", "helper");
        permissions.setPermission("moder", "kick.*", true);
        // The core runs as test-server per drasavel.yml, so only test-server:nick applies, as
        // plain nick.
        permissions.setPermission("moder", "other-server:fly", true);
        permissions.setPermission("moder", "test-server:nick", true);
        permissions.addGroup(player, "moder");
        // read back from the tables, as on the next start
        ((ReloadableService) permissions).reload();

        assertTrue(permissions.hasPermission(player, "chat.color"));
        assertFalse(permissions.hasPermission(player, "chat.spam"));
        assertTrue(permissions.hasPermission(player, "kick.player"));
        // kick.* matches names starting with kick., so kick itself does not match and nothing else
        // grants it.
        assertFalse(permissions.hasPermission(player, "kick"));
        assertFalse(permissions.hasPermission(player, "fly"));
        assertTrue(permissions.hasPermission(player, "nick"));

        // A player's own denial outweighs the grant inherited from helper.
        assertTrue(permissions.setPermission(player, "chat.color", false));
        assertFalse(permissions.hasPermission(player, "chat.color"));
        // Granting * to the player makes every name match.
        assertTrue(permissions.setPermission(player, "*", true));
        assertTrue(permissions.hasPermission(player, "anything.at.all"));
    }

    @Test
    void expiredGroupRowIsDeletedWhenThePlayerLoads() throws Exception {
        int player = player("PermExpired");
        permissions.createGroup("expired", false);
        permissions.setPermission("expired", "old.perk", true);
        int group = permissions.getGroup("expired").getId();
        // Inserted directly with an expiry a minute past, so only loading the player can deal with
        // it.
        sql().execute("INSERT INTO player_permission_groups (player_id, group_id, expires_on) VALUES (?, ?, ?)",
                player, group, LocalDateTime.now().minusMinutes(1));

        // Loading the player drops the expired group, granting nothing and deleting its row.
        assertFalse(permissions.hasPermission(player, "old.perk"));
        assertEquals(0, number("SELECT COUNT(*) FROM player_permission_groups WHERE player_id = ?", player));
    }

    @Test
    void changesThatChangeNothingGiveFalse() throws Exception {
        int player = player("PermSame");
        permissions.createGroup("same", false);
        // Each call is paired with a repeat that changes nothing and so gives false.
        assertTrue(permissions.addGroup(player, "same"));
        assertFalse(permissions.addGroup(player, "same"));
        assertTrue(permissions.removeGroup(player, "same"));
        assertFalse(permissions.removeGroup(player, "same"));
        // Removing the default group from a player also gives false.
        assertFalse(permissions.removeGroup(player, "default"));
        assertTrue(permissions.setPermission("same", "a.b", true));
        assertFalse(permissions.setPermission("same", "a.b", true));
        assertFalse(permissions.createGroup("same", false));
    }

    @Test
    void unknownPlayerAndGroupThrow() {
        int player = player("PermUnknown");
        // An unknown player id throws instead of answering false.
        assertThrows(PlayerNotFoundException.class, () -> permissions.hasPermission(987654, "a"));
        assertThrows(PermissionGroupNotFoundException.class, () -> permissions.addGroup(player, "no-such-group"));
        // getGroup answers null for an unknown name, where addGroup throws.
        assertNull(permissions.getGroup("no-such-group"));
    }

    @Test
    void priorityChangeReordersTheGroups() throws Exception {
        permissions.createGroup("raised", false);
        assertTrue(permissions.setPriority("raised", 50));
        assertEquals(50, permissions.getGroup("raised").getPriority());
        assertFalse(permissions.setPriority("raised", 50));
        List<PermissionGroup> groups = permissions.getAllGroups();
        // getAllGroups is sorted by priority, so at 50 raised comes last among the groups in the
        // shared table.
        assertEquals("raised", groups.get(groups.size() - 1).getName());
    }

    @Test
    void loadingIsRefusedWithoutADefaultGroup() {
        // The service refuses to remove the default group, so the flag is cleared straight in the
        // table.
        assertFalse(permissions.removeGroup("default"));
        sql().execute("UPDATE permission_groups SET is_default = FALSE WHERE name = 'default'");
        try {
            assertThrows(IllegalStateException.class, ((ReloadableService) permissions)::reload);
        } finally {
            // Restored and reloaded in finally so later tests still have a default group.
            sql().execute("UPDATE permission_groups SET is_default = TRUE WHERE name = 'default'");
            ((ReloadableService) permissions).reload();
        }
    }
}
