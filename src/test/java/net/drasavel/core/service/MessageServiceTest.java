/*
 * Drives the shared core's DefaultMessageService against rows written straight into messages:
 * lookups by key and language after syncReload, unknown keys stored with a staff notice over
 * Redis, and the per-language counts a reload returns. The database is shared, so each test uses
 * keys of its own.
 */
package net.drasavel.core.service;

import static net.drasavel.core.TestCore.await;
import static net.drasavel.core.TestCore.bean;
import static net.drasavel.core.TestCore.number;
import static net.drasavel.core.TestCore.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Redis;
import net.drasavel.core.service.message.DefaultMessageService;
import net.drasavel.core.service.message.ReloadLangStatistic;

import org.junit.jupiter.api.Test;

import ua.lokha.jediswrapper.JedisPubSubListener;

class MessageServiceTest {

    private final DefaultMessageService messages = bean(DefaultMessageService.class);

    private void row(String key, String ru, String en) {
        sql().execute("INSERT INTO messages (`key`, message, message_en) VALUES (?, ?, ?)", key, ru, en);
    }

    @Test
    void storedKeyIsFoundInEachLanguageWithCaseAndColoursFolded() {
        row("Greet.Hello", "Привет &aмир", "Hello &aworld");
        row("greet.bye", "Пока", "");
        messages.syncReload();

        // The lookup folds case and turns & colour codes into §.
        assertEquals("Привет §aмир", messages.getTranslationOrDefault("greet.hello", Lang.RU, null));
        // Colour codes in the key are stripped before the lookup.
        assertEquals("Hello §aworld", messages.getTranslationOrDefault("§cGREET.Hello", Lang.EN, null));
        // An empty English text falls back to the Russian one, not to the default.
        assertEquals("Пока", messages.getTranslationOrDefault("greet.bye", Lang.EN, "def"));
        assertEquals("Привет §aмир, Steve!", messages.executeMBL("greet.hello, Steve!", Lang.RU));
    }

    @Test
    void unknownKeyIsAddedWithItsDefaultAndStaffIsNotified() {
        List<String> notices = new CopyOnWriteArrayList<>();
        // Subscribed before the lookup so the notice cannot be missed.
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> notices.add(message), "chat.staff.bot");

        // The default comes back with § and is stored that way; storing and notice both happen in
        // the background.
        assertEquals("Новый §eключ", messages.getTranslationOrDefault("new.key", Lang.EN, "Новый &eключ"));
        await("row of new.key", () -> number("SELECT COUNT(*) FROM messages WHERE `key` = 'new.key' AND message = 'Новый §eключ'") == 1);
        await("staff notice", () -> notices.stream().anyMatch(notice -> notice.endsWith("Добавлен message ключ: new.key")));

        // Without a default the answer names the key, and a row is still added.
        assertEquals("msg `no.default`", messages.getTranslationOrDefault("no.default", Lang.RU, null));
        await("row of no.default", () -> number("SELECT COUNT(*) FROM messages WHERE `key` = 'no.default'") == 1);
    }

    @Test
    void reloadCountsAddedModifiedAndRemovedTexts() {
        row("stat.same", "Один", "One");
        row("stat.changed", "Два", "Two");
        messages.syncReload();

        row("stat.new", "Три", null);
        sql().execute("UPDATE messages SET message = 'Два!', message_en = NULL WHERE `key` = 'stat.changed'");
        Map<Lang, ReloadLangStatistic> statistics = messages.syncReload();

        // Russian: stat.new added, stat.changed modified, stat.same untouched, giving 1, 1, 0.
        assertEquals(List.of(1, 1, 0), List.of(statistics.get(Lang.RU).getAdded(), statistics.get(Lang.RU).getModified(), statistics.get(Lang.RU).getRemoved()));
        // English: stat.new has no text, so nothing is added; stat.changed's text became NULL, so
        // it counts as removed, giving 0, 0, 1.
        assertEquals(List.of(0, 0, 1), List.of(statistics.get(Lang.EN).getAdded(), statistics.get(Lang.EN).getModified(), statistics.get(Lang.EN).getRemoved()));
        assertEquals(2, number("SELECT COUNT(*) FROM message_history WHERE `key` = 'stat.changed'"));
    }
}
