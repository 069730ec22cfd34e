/*
 * Holds one player's profile fields and a map of per-setting string values keyed by setting id.
 * Equality and hashCode use only id, and toString shows only id and name. The setting toggles
 * update the in-memory map at once and queue the matching database write on an async scheduler, so
 * the map can run ahead of the database. Name-based setting calls resolve the id through the
 * player service singleton and then delegate to the id-based versions.
 */
package net.drasavel.core.api;

import java.util.HashMap;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import net.drasavel.core.service.player.DefaultPlayerService;

@Data
@NoArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString(onlyExplicitlyIncluded = true)
public class PlayerData {

    @EqualsAndHashCode.Include
    @ToString.Include
    private int id;
    @ToString.Include
    private String name;
    private Lang lang;

    private long lastOnline;
    private long registration;
    private int secondsOnline;

    private String region, lastIp, regIp;
    private String email;
    private int version, regVersion;
    private boolean autoLogin, premium;
    private String lastServerIp, regServerIp;
    private String lastClientSettings, regClientSettings;

    private HashMap<Integer, String> settings = new HashMap<>();

    /**
     * Leaves both client-settings fields null; the other constructor also sets them.
     */
    public PlayerData(
            int id,
            String name,
            Lang lang,
            long lastOnline,
            long registration,
            int secondsOnline,
            String region,
            String lastIp,
            String regIp,
            String email,
            int version,
            int regVersion,
            boolean autoLogin,
            boolean premium,
            String lastServerIp,
            String regServerIp) {

        this.id = id;
        this.name = name;
        this.lang = lang;
        this.lastOnline = lastOnline;
        this.registration = registration;
        this.secondsOnline = secondsOnline;
        this.region = region;
        this.lastIp = lastIp;
        this.regIp = regIp;
        this.email = email;
        this.version = version;
        this.regVersion = regVersion;
        this.autoLogin = autoLogin;
        this.premium = premium;
        this.lastServerIp = lastServerIp;
        this.regServerIp = regServerIp;
    }

    public PlayerData(
            int id,
            String name,
            Lang lang,
            long lastOnline,
            long registration,
            int secondsOnline,
            String region,
            String lastIp,
            String regIp,
            String email,
            int version,
            int regVersion,
            boolean autoLogin,
            boolean premium,
            String lastServerIp,
            String regServerIp,
            String lastClientSettings,
            String regClientSettings) {

        this.id = id;
        this.name = name;
        this.lang = lang;
        this.lastOnline = lastOnline;
        this.registration = registration;
        this.secondsOnline = secondsOnline;
        this.region = region;
        this.lastIp = lastIp;
        this.regIp = regIp;
        this.email = email;
        this.version = version;
        this.regVersion = regVersion;
        this.autoLogin = autoLogin;
        this.premium = premium;
        this.lastServerIp = lastServerIp;
        this.regServerIp = regServerIp;
        this.lastClientSettings = lastClientSettings;
        this.regClientSettings = regClientSettings;
    }

    /**
     * Changes only the in-memory map and writes nothing to the database, unlike
     * changeSettingStatus; both branches leave the key mapped to value, as a plain put would.
     */
    public void setSetting(int optionId, String value) {
        if (settings.containsKey(optionId)) {
            settings.replace(optionId, value);
        } else {
            settings.put(optionId, value);
        }
    }

    public String getSettingStatus(String optionName) {
        return getSettingStatus(DefaultPlayerService.getInstance().getSettingIDByName(optionName));
    }

    /**
     * A setting with no entry reads as "false", for example an id that was never set or toggled.
     */
    public String getSettingStatus(int optionId) {
        return settings.getOrDefault(optionId, "false");
    }

    public String changeSettingStatus(String optionName) {
        return changeSettingStatus(DefaultPlayerService.getInstance().getSettingIDByName(optionName));
    }

    /**
     * Cycles the stored value: "0" becomes "1", "true" and "false" swap, and any other value,
     * including "1", becomes "0", so a numeric setting goes 0, 1, 0. An absent setting is inserted
     * as "0" rather than flipped from the "false" that getSettingStatus reports for it.
     */
    public String changeSettingStatus(int optionId) {
        if (settings.containsKey(optionId)) {
            String oldValue = settings.get(optionId);
            String newValue;

            switch (oldValue) {
                case "0": newValue = "1"; break;
                case "true": newValue = "false"; break;
                case "false": newValue = "true"; break;
                default: newValue = "0"; break;
            }

            // The UPDATE runs later on the scheduler while the map is changed immediately, so the
            // value returned reflects the new state before the write has finished.
            AsyncScheduler.run(() -> {
                SQL.getJooq().execute(
                        "UPDATE `players_settings` SET `value`=? WHERE `player_id`=? AND `setting_id`=?",
                        newValue,
                        getId(),
                        optionId
                );
            });

            settings.replace(optionId, newValue);
        } else {
            // The new row gets "0", matching the value put into the map below.
            AsyncScheduler.run(() -> {
                SQL.getJooq().execute(
                        "INSERT INTO `players_settings` (`player_id`, `setting_id`, `value`) VALUES (?, ?, ?)",
                        getId(),
                        optionId,
                        "0"
                );
            });
            settings.put(optionId, "0");
        }

        // Reads back the value just stored, so the caller receives the new status.
        return settings.get(optionId);
    }

}
