/*
 * Resolves a skin either by name or by player id, with a Guava cache in front of each. A name
 * lookup tries the skins table first, then asks the session server for the profile and stores the
 * result; if that fails, the default skin is used instead. The default skin is loaded by name from
 * config, or, if that fails, built from fixed values and written to the table. A player id lookup
 * joins players, player_skin and skins; a player who has no player_skin row gets one, pointing at
 * the skin of their own name or at the default. onEnable must run before any lookup, because every
 * failure path returns defaultSkin.
 */
package net.drasavel.core.service.skin;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.SneakyThrows;

import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.MojangService;
import net.drasavel.core.api.PlayerNotFoundSkinException;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.Skin;
import net.drasavel.core.api.SkinException;
import net.drasavel.core.api.SkinService;
import net.drasavel.core.api.TooManyRequestSkinException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jooq.Record;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DefaultSkinService extends ConfigurableService implements SkinService {

    private static final Logger log = Logger.getLogger(DefaultSkinService.class.getName());

    @Autowired
    private MojangService mojangService;

    private final Gson gson = new Gson();

    private String defaultSkinName;
    private Skin defaultSkin;

    /**
     * Keys are lowercased names; an entry is dropped after one hour without access or when the
     * cache goes over 1000 entries.
     */
    private final Cache<String, Skin> cacheSkins = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .expireAfterAccess(1, TimeUnit.HOURS)
            .build();

    /**
     * Entries expire ten minutes after being written, so a changed player_skin row takes up to ten
     * minutes to show unless removeCache(int) is called.
     */
    private final Cache<Integer, Skin> cachePlayerSkins = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build();

    @Override
    public void afterConfigReload() {
        onDisable();
        onEnable();
    }

    @PostConstruct
    public void onEnable() {
        defaultSkinName = getConfig().getOrSet("default-skin-name", "SampleSkin");
        initSkinDefault();
    }

    private void initSkinDefault() {
        try {
            // Uses the private name lookup: the database first, and the session server only when
            // no row exists.
            defaultSkin = loadSkin(defaultSkinName);
        } catch (SkinException e) {
            log.severe("Не смогли скачать скин по умолчанию - " + defaultSkinName);
            e.printStackTrace();

            defaultSkin = new Skin(
                    "FallbackSkin",
                    UUID.fromString("718a08c3-8416-4923-a8b3-c44bb61a6385"),
                    "h4VfwjYnx8dCXiFqji6T46eocyCzPdYhYSPe5FC9bAb4eFy2ifiAtXW9pkVRkydtRm1OlvKDoRpqpQ7jprjqLWAUQ1Wt4UMivmqH396L3YlzBj+NhpJET9NYdvtxT9maA4859f5tZduFORHfm6A6U0maL5hnUeg2es0zXnpNWrTAySZPHgWriYCZkYEYr0ozzvVEEEE86tBE5Lv1gcVO2GIDX8nDQVBaFcwDjfeDGgPcIXGiAi46CwfiuVubApqA62kYDnGgUAcC/y3SllTgw+dXdttDt/bNGahe0/bVj1mahXoTB2sVChf85aLAHiq8IOaGpFHkQFizcwihy4jHGwWn5fvPAWEKD1NcHB5aphmDjBghuiRQyXyRbjfXFVMhpYtuxSPOcKvF0C0Wfa6HlVFfJPHaE5H4BHwPGrBN8Ubmd6XN72/1EX9OUqdDOOSE0y4GocgsYMpfJV4NSerGE9b5lv2xkcqcwoJfxGcycD+H+/6CANgBGpJzpJgnSTT3IuYrvTExccIyNZnwwh9pAGDHFJo7SCDI2RdFDzQUasvuPYz4J4EMNMnyyeAz7Pv+1ab4iTashkbRUHk6fp+wEouaUzrdWh5v/49lzDZADYTjhD58r1+WgLK3YWyVqwyJXKRkQBfC4b5pU1Ny65xili+dXQ9L1GYcwaVNZiZd+64=",
                    "eyJ0aW1lc3RhbXAiOjE1Njk4NDI5MDYwODMsInByb2ZpbGVJZCI6IjcxOGEwOGMzODQxNjQ5MjNhOGIzYzQ0YmI2MWE2Mzg1IiwicHJvZmlsZU5hbWUiOiJMb2toYSIsInNpZ25hdHVyZVJlcXVpcmVkIjp0cnVlLCJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZTYyOTBlNjI0MDljMGQzNmM5OTYzMDExNWQ3MDk0MjBkMWUyOGI5ZDk1ZGMwN2NmNGMwMGFiZWFkMGZhNWJjYSJ9fX0="
            );

            // The fallback is stored under its name, once, so later name lookups find it in the
            // database.
            if (loadSkinDb(defaultSkin.getName()) == null) {
                SQL.getJooq().execute("INSERT INTO `skins`(`name`, `uuid`, `signature`, `value`) VALUES (?,?,?,?)",
                        defaultSkin.getName(), defaultSkin.getUuid().toString(), defaultSkin.getSignature(), defaultSkin.getValue());
            }
        }
    }

    @PreDestroy
    public void onDisable() {
        cacheSkins.invalidateAll();
        cachePlayerSkins.invalidateAll();
    }

    @Override
    public void removeCache(String skinName) {
        // Lowercased so the key matches the one that getSkin(String) stores.
        cacheSkins.invalidate(skinName.toLowerCase());
    }

    @Override
    public void removeCache(int playerId) {
        cachePlayerSkins.invalidate(playerId);
    }

    @Override
    @NotNull
    @SneakyThrows
    public Skin getSkin(String skinName) {
        // The loader runs once per missing key, using the caller's original spelling. Because it
        // substitutes the default skin, it never hands the cache a null. A failed lookup caches
        // the default skin under that name until the entry expires. @SneakyThrows rethrows the
        // cache's checked exception unchecked.
        return cacheSkins.get(skinName.toLowerCase(), () -> {
            Skin skin = null;

            try {
                skin = loadSkin(skinName);
            } catch (SkinException ignored) {
            }

            return skin == null ? getDefaultSkin() : skin;
        });
    }

    @Override
    @NotNull
    @SneakyThrows
    public Skin getSkin(int playerId) {
        // The loader is loadSkin(int), which catches its own errors and falls back to the default
        // skin.
        return cachePlayerSkins.get(playerId, () -> loadSkin(playerId));
    }

    @Override
    @Nullable
    public Skin loadSkinDb(String skinName) {
        // The name must match exactly; no row gives null rather than an exception.
        Record record = SQL.getJooq().fetchOne("SELECT `name`, `uuid`, `signature`, `value` FROM `skins` WHERE `name`=?", skinName);
        if (record == null) {
            return null;
        }
        return new Skin(
                record.get("name", String.class),
                UUID.fromString(record.get("uuid", String.class)),
                record.get("signature", String.class),
                record.get("value", String.class)
        );
    }

    @Override
    @NotNull
    @SneakyThrows
    public Skin loadSkinMojang(String skinName) throws SkinException {
        UUID uuid = mojangService.getUuid(skinName);

        if (uuid == null) {
            // Raised when the name has no known UUID, before any HTTP request is made.
            throw new PlayerNotFoundSkinException(skinName);
        }

        // The UUID is sent without hyphens; for example, 123e4567-e89b-12d3-a456-426614174000
        // becomes 123e4567e89b12d3a456426614174000. Passing unsigned=false asks for the signature
        // that is stored with the value.
        URL url = new URL(getConfig().getOrSet("session-server-url", "https://sessionserver.mojang.com/session/minecraft/profile/") + StringUtils.remove(uuid.toString(), '-') + "?unsigned=false");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        switch (connection.getResponseCode()) {
            case 200:
                String profileData = IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);

                JsonSkin jsonProfile = gson.fromJson(profileData, JsonSkin.class);

                // Only the first profile property is read, for both the signature and the value.
                String signature = jsonProfile.getProperties()[0].getSignature();
                String value = jsonProfile.getProperties()[0].getValue();

                // The row is updated first and inserted only when no row matched, so fetching the
                // same name again overwrites it instead of adding a second row.
                if (SQL.getJooq().execute("update skins set name = ?, uuid = ?, signature = ?, value = ? where name = ?", skinName, uuid.toString(), signature, value, skinName) == 0) {
                    SQL.getJooq().execute("INSERT INTO `skins`(`name`, `uuid`, `signature`, `value`) VALUES (?,?,?,?)", skinName, uuid.toString(), signature, value);
                }

                return new Skin(skinName, uuid, signature, value);

            // A 204 answer means the server knows no profile for this UUID; 429 means requests are
            // being limited.
            case 204:
                log.warning("Игрока '" + skinName + "' нет в mojang.");
                throw new PlayerNotFoundSkinException(skinName);

            case 429:
                log.warning("Игрока '" + skinName + "' уже запрашивали в течении этой минуты.");
                throw new TooManyRequestSkinException(skinName);

            default:
                log.severe("Ошибка загрузки скина: other error, response code = " + connection.getResponseCode()
                        + ", player = " + skinName);
                throw new SkinException("response code = " + connection.getResponseCode() + ", player = " + skinName);
        }
    }

    @Override
    @NotNull
    public Skin loadSkin(int playerId) {
        // The LEFT JOINs keep the player row when no skin is assigned, and a null player_id then
        // marks that case. players.name is aliased so that "name" further on refers to skins.name.
        Record record = SQL.getJooq().fetchOne("SELECT players.name as player_name, player_skin.*, skins.* FROM players\n" +
                "LEFT JOIN player_skin ON player_id = players.id\n" +
                "LEFT JOIN skins ON skins.name = player_skin.skin\n" +
                "WHERE players.id = ?", playerId);

        if (record == null) {
            // No player has this id.
            return defaultSkin;
        }

        Skin skin = null;
        try {
            if (record.get("player_id", Integer.class) == null) {
                try {
                    skin = loadSkin(record.get("player_name", String.class));
                } catch (SkinException ignored) {
                }

                // The assignment is stored even on failure, under the default skin's name, so
                // later lookups take the else branch and use the default until the row changes.
                SQL.getJooq().execute("INSERT INTO `player_skin` (`player_id`, `skin`) VALUES (?,?)", playerId, skin == null ? defaultSkin.getName() : skin.getName());
            } else {
                String skinName = record.get("skin", String.class);
                // If the player_skin row names a skin that has no skins row, the uuid column is
                // null and the parse throws; the catch below logs it and the default skin is
                // returned.
                if (skinName != null) {
                    skin = new Skin(
                            record.get("name", String.class),
                            UUID.fromString(record.get("uuid", String.class)),
                            record.get("signature", String.class),
                            record.get("value", String.class)
                    );
                }
            }
        } catch (Exception e) {
            log.severe("Ошибка загрузки скина для игрока ID: " + playerId + ", поставим ставим ему стандартный скин");
            e.printStackTrace();
        }

        return skin == null ? defaultSkin : skin;
    }

    private Skin loadSkin(String name) {
        // Only loadSkinMojang can throw SkinException here; a database miss simply falls through
        // to it.
        Skin skin = loadSkinDb(name);

        if (skin == null) {
            skin = loadSkinMojang(name);
        }

        return skin;
    }

    @Override
    @NotNull
    public Skin getDefaultSkin() {
        return defaultSkin;
    }
}
