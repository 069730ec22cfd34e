/*
 * Resolves a player name to a UUID, first from the player_uuid table and otherwise from the Mojang
 * API, saving each API result back into the table. The API connection is built lazily on first
 * need and is shared by all later calls.
 */
package net.drasavel.core.service.mojang;

import com.github.games647.craftapi.NamePredicate;
import com.github.games647.craftapi.UUIDAdapter;

import java.util.UUID;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import net.drasavel.core.api.MojangService;
import net.drasavel.core.api.SQL;

import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.LazyInitializer;
import org.jooq.Record;
import org.springframework.stereotype.Service;

@Service
public class DefaultMojangService implements MojangService {

    private static final Logger log = Logger.getLogger(DefaultMojangService.class.getName());

    /**
     * Creates the Mojang connection on the first get. If connect throws, the wrapped
     * ConcurrentException reaches the caller and the initializer stays unset, so a later call
     * tries again.
     */
    private final LazyInitializer<Mojang> mojangApi = new LazyInitializer<Mojang>() {
        @Override
        protected Mojang initialize() throws ConcurrentException {
            try {
                return new Mojang().connect();
            } catch (Exception e) {
                throw new ConcurrentException("Ошибка при подключении к mojang api", e);
            }
        }
    };
    private final NamePredicate namePredicate = new NamePredicate();

    @Override
    @Nullable
    public UUID getUuid(String playerName) {
        // Names that fail the predicate return null without touching the database or the API.
        if (namePredicate.test(playerName)) {
            // Names are stored lowercased, so lookups ignore case as long as rows are written the
            // same way below.
            Record record = SQL.getJooq().fetchOne("SELECT `uuid` FROM `player_uuid` WHERE `name`=?", playerName.toLowerCase());
            if (record != null) {
                String uuid = record.get("uuid", String.class);
                if (uuid == null) {
                    return null;
                }

                return UUID.fromString(uuid);
            } else {
                String stringUuid;
                try {
                    stringUuid = mojangApi.get().getUUIDOfUsername(playerName);
                } catch (Throwable e) {
                    log.warning("Не удалось запросить UUID игрока " + playerName + " у mojang: " + e);
                    stringUuid = null;
                }

                // Only successful answers are stored. A null or empty result is not recorded, so
                // the next call for that name asks Mojang again.
                if (stringUuid != null && !stringUuid.isEmpty()) {
                    UUID uuid = UUIDAdapter.parseId(stringUuid);
                    SQL.getJooq().execute("INSERT INTO `player_uuid`(`name`,`uuid`) VALUES (?,?)", playerName.toLowerCase(), uuid.toString());
                    return uuid;
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }
}
