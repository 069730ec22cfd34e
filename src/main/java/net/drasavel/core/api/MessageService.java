/*
 * Translations by key and language, key checks, and running MBL code.
 */
package net.drasavel.core.api;

public interface MessageService {

    String getTranslationOrDefault(String key, Lang lang, String def);

    boolean containsKey(String key);

    String executeMBL(String mblCode, Lang lang);
}
