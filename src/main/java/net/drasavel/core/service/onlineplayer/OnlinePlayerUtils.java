/*
 * Shared helpers for online player data kept in Redis: the key prefix per player and one
 * PlayerData JSON adapter. The adapter is built once from a plain Gson and reused by every caller.
 */
package net.drasavel.core.service.onlineplayer;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;

import java.io.IOException;

import net.drasavel.core.api.PlayerData;

public final class OnlinePlayerUtils {

    public static final PlayerDataAdapter PLAYER_DATA_TYPE_ADAPTER = new PlayerDataAdapter(new Gson().getAdapter(PlayerData.class));

    /**
     * The prefix of a player's Redis keys, "user:&lt;id&gt;:".
     */
    public static String getDomain(int playerId) {
        // For player 42 the prefix is "user:42:".
        return "user:" + playerId + ":";
    }

    /**
     * Gson's adapter of PlayerData; a value that does not parse throws JsonParseException.
     */
    public static final class PlayerDataAdapter {

        private final TypeAdapter<PlayerData> adapter;

        private PlayerDataAdapter(TypeAdapter<PlayerData> adapter) {
            this.adapter = adapter;
        }

        public PlayerData fromJson(String json) {
            try {
                return adapter.fromJson(json);
            } catch (IOException e) {
                // The IOException becomes unchecked JsonParseException, so callers need no throws
                // clause.
                throw new JsonParseException(e);
            }
        }
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private OnlinePlayerUtils() {
        throw new UnsupportedOperationException();
    }
}
