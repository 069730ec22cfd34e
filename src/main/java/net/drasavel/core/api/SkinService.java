/*
 * Gets skins by skin name or player id, from the database, from Mojang, or a default one. Only
 * loadSkinDb is declared nullable; loadSkinMojang declares SkinException.
 */
package net.drasavel.core.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SkinService {

    void removeCache(String skinName);

    void removeCache(int playerId);

    @NotNull Skin getSkin(String skinName);

    @NotNull Skin getSkin(int playerId);

    @Nullable Skin loadSkinDb(String skinName);

    @NotNull Skin loadSkinMojang(String skinName) throws SkinException;

    @NotNull Skin loadSkin(int playerId);

    @NotNull Skin getDefaultSkin();
}
