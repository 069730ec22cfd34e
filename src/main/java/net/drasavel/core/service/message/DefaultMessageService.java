/*
 * Serves translated chat messages from an in-memory map keyed by normalized key, filled from the
 * `messages` table and replaced as a whole on each reload. On startup, init registers the service
 * with Message and creates the message directory. It then installs history triggers and schedules
 * three background jobs: an hourly config and message reload, a usage flush, and a one-off reset
 * of stale usage counts. Finally it does the first load synchronously through afterConfigReload.
 * Every lookup records its key in a usage set that the flush job drains into `message_uses`. Keys
 * missing from the map are added in memory at once, inserted into the table in the background, and
 * announced to staff through the bot.
 */
package net.drasavel.core.service.message;

import java.io.File;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import lombok.NonNull;

import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.InitBeforeAll;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.MessageService;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.SQLService;
import net.drasavel.core.util.ChatComponentUtils;
import net.drasavel.core.util.bot.BotController;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.jooq.Record;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@InitBeforeAll
@Service
public class DefaultMessageService extends ConfigurableService implements MessageService {

    private static final Logger log = Logger.getLogger(DefaultMessageService.class.getName());

    @Autowired
    private SQLService sqlService;

    /**
     * Reads go to whichever map is current; syncReload builds a fresh map and swaps this
     * reference, so a lookup never sees a half-loaded map.
     */
    private Map<String, LangMessage> messages = new ConcurrentHashMap<>();
    /**
     * Keys looked up since the last flush; the flush job replaces this set before reading the old
     * one, so lookups made during a flush land in the next batch.
     */
    private Set<String> messagesUses = ConcurrentHashMap.newKeySet();

    private final MBLInterpreter mblInterpreter = new DefaultMBLInterpreter(this);

    private File messagesDir;

    /**
     * Per-language result of the most recent reload, recomputed by syncReload.
     */
    private Map<Lang, ReloadLangStatistic> reloadLangStatistics = new EnumMap<>(Lang.class);

    private final Lang sourceLang = Lang.RU;

    /**
     * Makes only the first afterConfigReload load synchronously; later calls reload in the
     * background.
     */
    private boolean first = true;

    @PostConstruct
    public void init() {
        Message.setMessageService(this);
        messagesDir = new File(getPlatform().getPluginDirectory(), "message");
        if (!messagesDir.exists()) {
            messagesDir.mkdirs();
        }
        initTables();
        // Hourly job that re-reads the config, then reloads messages with a callback that ignores
        // the statistics.
        AsyncScheduler.timer(() -> {
            getConfig().reload();
            reload(stats -> {
            });
        }, 1L, 1L, TimeUnit.HOURS);

        AsyncScheduler.timer(() -> {
            log.info("Начинаем выгружать данные об использовании сообщений");
            // Detaches the current batch and installs an empty set, so the batch is not being
            // added to while it is sent to the database.
            Set<String> local = messagesUses;
            messagesUses = ConcurrentHashMap.newKeySet();
            // ключи передаются через параметры запроса
            List<String> exists = local.isEmpty() ? Collections.emptyList() : SQL.getJooq().fetch("SELECT `key` FROM `message_uses` WHERE `key` IN(" + String.join(", ", Collections.nCopies(local.size(), "?")) + ")", local.toArray())
                    .map(record -> record.get("key", String.class));

            // Existing keys get their count bumped only if their row changed over 30 minutes ago;
            // all of them are then removed from the batch so they are not inserted again. Example:
            // batch {a, b, c} with only a in the table updates a and inserts b and c.
            if (!exists.isEmpty()) {
                SQL.getJooq().execute("UPDATE `message_uses` SET `count` = `count` + 1 WHERE `last_change` < now() - interval 30 minute AND `key` IN(" + String.join(", ", Collections.nCopies(exists.size(), "?")) + ")", exists.toArray());
                local.removeAll(exists);
            }

            if (!local.isEmpty()) {
                // Builds one value group per key, e.g. two keys give "(?), (?)"; IGNORE skips keys
                // that already exist by the time the insert runs.
                SQL.getJooq().execute("INSERT IGNORE INTO `message_uses` (`key`) VALUES (" + String.join("), (", Collections.nCopies(local.size(), "?")) + ")", local.toArray());
            }
        }, 30L, 31L, TimeUnit.MINUTES);

        // Runs once per startup and zeroes the count of rows untouched for seven days.
        AsyncScheduler.run(() -> SQL.getJooq().execute("UPDATE `message_uses` SET `count` = 0 WHERE `last_change` < (NOW() - INTERVAL 7 DAY)"));

        afterConfigReload();
    }

    /**
     * Both triggers copy every insert or update of `messages` into `message_history`; each is
     * created only if SHOW TRIGGERS lacks its name, so a restart does not try to create it twice.
     */
    private void initTables() {
        List<String> triggers = SQL.getJooq().fetch(String.format("SHOW TRIGGERS FROM `%s`", SQL.currentSchemaName())).map(record -> record.get("Trigger", String.class));

        if (!triggers.contains("message_history_insert")) {
            SQL.getJooq().execute("CREATE TRIGGER `message_history_insert` AFTER INSERT ON `messages`\n" +
                    " FOR EACH ROW INSERT INTO `message_history`(`key`, `message`, `change_time`) \n" +
                    "VALUES (NEW.`key`, NEW.`message`, NEW.`last_change`)");
        }

        if (!triggers.contains("message_history_update")) {
            SQL.getJooq().execute("CREATE TRIGGER `message_history_update` AFTER UPDATE ON `messages`\n" +
                    " FOR EACH ROW INSERT INTO `message_history`(`key`, `message`, `change_time`) \n" +
                    "VALUES (NEW.`key`, NEW.`message`, NEW.`last_change`)");
        }
    }

    @Override
    public void afterConfigReload() {
        if (first) {
            first = false;
            syncReload();
        } else {
            reload((statistics) -> {
            });
        }
    }

    /**
     * Runs syncReload off the calling thread and hands its statistics to the consumer when done.
     */
    public void reload(Consumer<Map<Lang, ReloadLangStatistic>> consumer) {
        AsyncScheduler.run(() -> {
            Map<Lang, ReloadLangStatistic> stats = syncReload();
            consumer.accept(stats);
        });
    }

    /**
     * Synchronized so the hourly timer and a config reload cannot load at the same time;
     * statistics compare the old map with the new one before the swap.
     */
    public synchronized Map<Lang, ReloadLangStatistic> syncReload() {
        log.info("Перезагружаем сообщения...");
        long time = System.currentTimeMillis();
        Map<String, LangMessage> newMessages = new ConcurrentHashMap<>();
        if (!messagesDir.exists()) {
            messagesDir.mkdirs();
        }

        loadDB(newMessages);

        this.reloadLangStatistics = ReloadLangStatistic.generateReloadLangStatistics(this.messages, newMessages);
        this.messages = newMessages;
        log.info("Сообщения перезагрузили за " + (System.currentTimeMillis() - time) + "ms, изменения " + this.reloadLangStatistics);
        return this.reloadLangStatistics;
    }

    private void loadDB(Map<String, LangMessage> newMessages) {
        // Each row supplies the source language from `message` and EN from `message_en`; empty
        // columns are stored as null. Rows whose keys normalize alike share one entry, and the
        // later row's texts overwrite the earlier ones.
        for (Record record : SQL.getJooq().fetch("select `key`, `message`, `message_en` from messages")) {
            String key = fixKey(record.get("key", String.class));
            String messageRu = fixMessage(record.get("message", String.class));
            String messageEn = fixMessage(record.get("message_en", String.class));

            newMessages.computeIfAbsent(key, s -> new LangMessage()).getMessage().put(sourceLang, messageRu);

            newMessages.computeIfAbsent(key, s -> new LangMessage()).getMessage().put(Lang.EN, messageEn);
        }
    }

    @Override
    public String getTranslationOrDefault(@NonNull String key, @NonNull Lang lang, @Nullable String def) {
        // Normalizes the key, then falls back in order: requested language, any other non-blank
        // translation, def, and finally a placeholder showing the key.
        key = fixKey(key);

        LangMessage message = messages.get(key);
        messagesUses.add(key);

        if (message == null) { // если не найдено сообщение то добавляем его в бд
            // Unknown key: def is stored under the source language, and a null def is stored as an
            // empty string.
            message = setMessage(sourceLang, key, def);
        }

        String translate = message.getMessage().get(lang);
        if (StringUtils.isNotBlank(translate)) {
            return translate;
        }
        // Used when the requested language is blank; returns the first non-blank value the entry's
        // map yields.
        for (String value : message.getMessage().values()) {
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }

        // Reached when every stored value is blank, e.g. a key first created with a null def; def
        // is stored again and returned after the same text fixes.
        if (StringUtils.isNotBlank(def)) {
            setMessage(sourceLang, key, def);
            return fixMessage(def);
        }
        return "msg `" + key + "`";
    }

    @Override
    public boolean containsKey(String key) {
        key = fixKey(key);
        LangMessage message = messages.get(key);
        return message != null;
    }

    @Override
    public String executeMBL(String mblCode, Lang lang) {
        try {
            return mblInterpreter.executeMBL(mblCode, lang);
        } catch (Exception e) {
            log.severe("Ошибка интерпретации MBL кода: " + mblCode);
            e.printStackTrace();
            return "Interpretation error '" + mblCode + "'.";
        }
    }

    /**
     * Updates the in-memory entry immediately and queues the staff notice on every call, but the
     * table insert happens only if the key has no row yet, so an existing row's text is left as
     * is.
     */
    public LangMessage setMessage(@NonNull Lang lang, @NonNull String key, @Nullable String text) {
        key = fixKey(key);
        text = text == null ? "" : fixMessage(text);
        log.info("Ключ " + key + ": ставим языку " + lang + " значение '" + text + "'");
        @NonNull String finalKey = key;
        AsyncScheduler.run(() -> {
            log.info("Отправляю ключ " + finalKey + " в конфу");
            BotController.sendStaffMessage("⚡️", "Добавлен message ключ: " + finalKey, "chat.staff.bot");
        });

        LangMessage message = messages.computeIfAbsent(key, innerKey -> new LangMessage());
        message.getMessage().put(lang, text);
        saveIfNotExistsMessage(key, text);
        return message;
    }

    private void saveIfNotExistsMessage(String key, String text) {
        AsyncScheduler.run(() -> {
            // The existence check and the insert both run on the async task, not on the caller's
            // thread.
            if (SQL.getJooq().fetchOne("select null from messages where `key` = ?", key) == null) {
                SQL.getJooq().execute("INSERT INTO messages (`key`, `message`) VALUES (?, ?)", key, text);
            }
        });
    }

    /**
     * Turns & into the § color sign, literal backslash-n into a newline and drops carriage
     * returns; null or empty input gives null.
     */
    private String fixMessage(String msg) {
        if (msg == null || msg.isEmpty()) {
            return null;
        }
        msg = StringUtils.replace(msg, "&", "§");
        msg = StringUtils.replace(msg, "\\n", "\n");
        msg = StringUtils.replace(msg, "\r", "");
        return msg;
    }

    /**
     * Lower-cases and strips color codes, so "Foo.Bar" and "foo.bar" resolve to the same entry.
     */
    private String fixKey(String key) {
        key = key.toLowerCase();
        key = ChatComponentUtils.removeColors(key);
        return key;
    }

    public Map<String, LangMessage> getMessages() {
        return messages;
    }

    public Map<Lang, ReloadLangStatistic> getReloadLangStatistics() {
        return reloadLangStatistics;
    }

    public Lang getSourceLang() {
        return sourceLang;
    }
}
