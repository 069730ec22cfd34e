package net.drasavel.core.util.bot;

import net.drasavel.core.api.Redis;

/**
 * Hands notices to the staff chat's bot, which listens on Redis.
 */
public final class BotController {

    /**
     * Publishes "&lt;icon&gt; &lt;text&gt;" on the channel.
     */
    public static void sendStaffMessage(String icon, String text, String channel) {
        Redis.getJedis().publish(channel, icon + " " + text);
    }

    private BotController() {
        throw new UnsupportedOperationException();
    }
}
