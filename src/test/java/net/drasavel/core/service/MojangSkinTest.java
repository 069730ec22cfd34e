/*
 * Checks the shared core's MojangService and SkinService against the Mojang web stub and the
 * player_uuid, skins and player_skin tables: a stored row answers first, else the stub does and
 * its answer is stored; a name neither knows gives null for a UUID and the default skin for a
 * skin. The last test edits skin.yml and restores it in finally, as every later test shares that
 * file.
 */
package net.drasavel.core.service;

import static net.drasavel.core.TestCore.bean;
import static net.drasavel.core.TestCore.number;
import static net.drasavel.core.TestCore.player;
import static net.drasavel.core.TestCore.pluginDirectory;
import static net.drasavel.core.TestCore.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.drasavel.core.api.MojangService;
import net.drasavel.core.api.ReloadableService;
import net.drasavel.core.api.Skin;
import net.drasavel.core.api.SkinService;

import org.junit.jupiter.api.Test;

class MojangSkinTest {

    private static final UUID STEVE = UUID.fromString("8667ba71-b85a-4004-af54-457a9734eed7");

    private final MojangService mojang = bean(MojangService.class);
    private final SkinService skins = bean(SkinService.class);

    @Test
    void uuidComesFromMojangThenFromTheTable() {
        assertEquals(STEVE, mojang.getUuid("Steve"));
        // Stored under the name in lower case.
        assertEquals(STEVE.toString(), sql().fetchValue("SELECT uuid FROM player_uuid WHERE name = 'steve'"));

        UUID stored = UUID.randomUUID();
        sql().execute("UPDATE player_uuid SET uuid = ? WHERE name = 'steve'", stored.toString());
        // With the row changed, the stored value wins and the name is matched regardless of case.
        assertEquals(stored, mojang.getUuid("STEVE"));

        assertNull(mojang.getUuid("Nobody12345"));
        assertNull(mojang.getUuid("no such name"));
    }

    @Test
    void skinByNameComesFromTheTableOrMojang() {
        sql().execute("INSERT INTO skins (name, uuid, signature, value) VALUES ('TableSkin', ?, 'sig', 'val')", UUID.randomUUID().toString());
        // Present in skins, so its value comes from the table.
        assertEquals("val", skins.getSkin("TableSkin").getValue());

        Skin alex = skins.getSkin("Alex");
        assertEquals(UUID.fromString("ec561538-f3fd-461d-aff5-086b22154bce"), alex.getUuid());
        assertTrue(alex.getValue().startsWith("eyJ0aW1lc3RhbXAi"));
        // The skin fetched from the stub is stored with its signature.
        assertEquals(alex.getSignature(), sql().fetchValue("SELECT signature FROM skins WHERE name = 'Alex'"));

        assertEquals("SampleSkin", skins.getSkin("Unknown12345").getName());
    }

    @Test
    void skinByPlayerIdFollowsPlayerSkin() {
        int chosen = player("SkinChosen");
        sql().execute("INSERT INTO skins (name, uuid, signature, value) VALUES ('ChosenSkin', ?, 'sig', 'chosen')", UUID.randomUUID().toString());
        sql().execute("INSERT INTO player_skin (player_id, skin) VALUES (?, 'ChosenSkin')", chosen);
        assertEquals("chosen", skins.getSkin(chosen).getValue());

        // No player_skin row: the skin is fetched by the player's name and the choice is stored.
        int steve = player("Steve");
        assertEquals("Steve", skins.getSkin(steve).getName());
        assertEquals("Steve", sql().fetchValue("SELECT skin FROM player_skin WHERE player_id = ?", steve));

        // An id with no player gives the default skin.
        assertEquals("SampleSkin", skins.getSkin(987654).getName());
    }

    @Test
    void defaultSkinFallsBackWhenTheConfiguredOneCannotBeHad() throws Exception {
        Path config = pluginDirectory.resolve("skin.yml");
        String original = Files.readString(config);
        // Points the default at a name the stub does not know.
        Files.writeString(config, original.replace("default-skin-name: SampleSkin", "default-skin-name: Unknown54321"));
        try {
            ((ReloadableService) skins).reload();
            ((ReloadableService) skins).reload();
            // Even after two reloads FallbackSkin stands in and is in skins only once, so a
            // repeated reload does not add it again.
            assertEquals("FallbackSkin", skins.getDefaultSkin().getName());
            assertEquals(1, number("SELECT COUNT(*) FROM skins WHERE name = 'FallbackSkin'"));
        } finally {
            // Restored and reloaded in finally so later tests see SampleSkin as the default again.
            Files.writeString(config, original);
            ((ReloadableService) skins).reload();
        }
        assertEquals("SampleSkin", skins.getDefaultSkin().getName());
    }
}
