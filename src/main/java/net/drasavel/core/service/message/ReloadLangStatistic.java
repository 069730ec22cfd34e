/*
 * Compares the message map before and after a reload and produces one statistic per language. Each
 * statistic holds the share of keys with a non-blank translation in the new map, plus counts of
 * translations added, removed and changed. generateReloadLangStatistics first creates an entry for
 * every value of Lang.getValues(), so both helpers can write into result without null checks.
 */
package net.drasavel.core.service.message;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import lombok.Data;

import net.drasavel.core.api.Lang;

import org.apache.commons.lang3.StringUtils;

/**
 * Статистика при обновлении языка сообщений
 */
@Data
public class ReloadLangStatistic {
    private static final Logger log = Logger.getLogger(ReloadLangStatistic.class.getName());

    /**
     * Percentage from 0 to 100 of keys in the new map with a non-blank text in this language.
     */
    private double translatePercent;
    private int removed; // удалены
    private int added;   // добавлены
    private int modified; // изменены

    public static Map<Lang, ReloadLangStatistic> generateReloadLangStatistics(Map<String, LangMessage> messages, Map<String, LangMessage> newMessages) {
        Map<Lang, ReloadLangStatistic> result = new EnumMap<>(Lang.class);

        for (Lang value : Lang.getValues()) {
            result.put(value, new ReloadLangStatistic());
        }
        calculateTranslatePercent(newMessages, result);
        calculateChanged(messages, newMessages, result);
        return result;
    }

    /**
     * Walks the union of old and new keys, treating a missing side as an empty message. Per
     * language, blank to blank is ignored, blank to text counts as added, text to blank as
     * removed, and differing text as modified. Example: a key holding only RU "a" that is reloaded
     * with RU "b" and EN "c" adds one modified for RU and one added for EN.
     */
    private static void calculateChanged(Map<String, LangMessage> messages, Map<String, LangMessage> newMessages, Map<Lang, ReloadLangStatistic> result) {
        Set<String> keys = new HashSet<>();
        keys.addAll(messages.keySet());
        keys.addAll(newMessages.keySet());

        LangMessage empty = new LangMessage();
        for (String key : keys) {
            LangMessage message = messages.get(key);
            LangMessage newMessage = newMessages.get(key);

            if (message == null) {
                message = empty;
            }

            if (newMessage == null) {
                newMessage = empty;
            }

            for (Lang lang : Lang.getValues()) {
                ReloadLangStatistic statistic = result.get(lang);
                String translate = message.getMessage().get(lang);
                String newTranslate = newMessage.getMessage().get(lang);
                boolean blank = StringUtils.isBlank(translate);
                boolean newBlank = StringUtils.isBlank(newTranslate);

                if (blank && newBlank) {
                    continue;
                }

                if (blank) {
                    statistic.added++;
                } else if (newBlank) {
                    statistic.removed++;
                } else if (!translate.equals(newTranslate)) {
                    statistic.modified++;
                }

            }
        }
    }

    private static void calculateTranslatePercent(Map<String, LangMessage> newMessages, Map<Lang, ReloadLangStatistic> result) {
        Object2IntOpenHashMap<Lang> counter = new Object2IntOpenHashMap<>();
        counter.defaultReturnValue(0);
        // At least 1, so an empty map yields 0% instead of dividing by zero. Example: 200 keys
        // with 150 non-blank EN texts give 75.0.
        int max = Math.max(1, newMessages.size());
        newMessages.forEach((key, langMessage) -> langMessage.getMessage().forEach((lang, message) -> {
            if (StringUtils.isNotBlank(message)) {
                counter.addTo(lang, 1);
            }
        }));

        for (Lang lang : Lang.getValues()) {
            double translatePercent = ((double) counter.getInt(lang) / max) * 100d;
            log.info("Язык " + lang + " переведен на " + translatePercent + "%");
            result.get(lang).setTranslatePercent(translatePercent);
        }
    }
}
