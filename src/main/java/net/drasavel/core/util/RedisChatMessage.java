/*
 * Chat message addressed to recipients by integer ids, carrying a message key and replacement
 * strings. It is converted to and from JSON through one Gson adapter for this class, which maps
 * the three instance fields by name.
 */
package net.drasavel.core.util;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.io.IOException;
import java.util.Collection;
import java.util.logging.Logger;

public class RedisChatMessage {

    private static final Logger log = Logger.getLogger(RedisChatMessage.class.getName());
    private static final Gson gson = new Gson();
    /**
     * Fetched once and reused by asJSON and fromJSON. Gson skips static fields by default, so only
     * the message fields are written.
     */
    private static final TypeAdapter<RedisChatMessage> redisMessageAdapter = gson
            .getAdapter(RedisChatMessage.class);

    private final Collection<Integer> recipients;
    private final String messageKey;
    private final String[] replaced;

    public RedisChatMessage(Collection<Integer> recipients, String messageKey, String... replaced) {
        this.recipients = recipients;
        this.messageKey = messageKey;
        this.replaced = replaced;
    }

    public String asJSON() {
        return redisMessageAdapter.toJson(this);
    }

    /**
     * If the adapter throws IOException, the JSON text is logged and null is returned, so callers
     * must handle null.
     */
    public static RedisChatMessage fromJSON(String json) {
        RedisChatMessage message = null;
        try {
            message = redisMessageAdapter.fromJson(json);
        } catch (IOException e) {
            log.severe(String.format("Ошибка десериализации сообщения: %s", json));
            e.printStackTrace();
        }
        return message;
    }

    public Collection<Integer> getRecipients() {
        return recipients;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public String[] getReplaced() {
        return replaced;
    }
}
