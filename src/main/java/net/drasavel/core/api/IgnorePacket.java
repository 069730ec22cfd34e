/*
 * Carries an ignore action for a collection of player ids within a session, and converts it to and
 * from JSON through a single Gson type adapter built once for the class.
 */
package net.drasavel.core.api;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.util.Collection;
import java.util.logging.Logger;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@ToString
@Getter
public class IgnorePacket {

    private final static Logger log = Logger.getLogger(IgnorePacket.class.getName());
    private final static Gson gson = new Gson();

    private final static TypeAdapter<IgnorePacket> ignoreAdapter = gson.getAdapter(IgnorePacket.class);

    private int sessionId;
    private Collection<Integer> players;
    private IgnoreAction ignoreAction;

    public String asJSON() {
        return ignoreAdapter.toJson(this);
    }

    /**
     * Returns null instead of throwing on malformed input, after logging the offending JSON and
     * printing the stack trace, so callers must check the result for null.
     */
    public static IgnorePacket fromJSON(String json) {
        try {
            return ignoreAdapter.fromJson(json);
        } catch (Exception e) {
            log.warning(String.format("Ошибка десериализации пакета игнора, схема: %s", json));
            e.printStackTrace();
            return null;
        }
    }

}
