package net.drasavel.core.service.message;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.drasavel.core.api.Lang;
import net.drasavel.core.api.MessageService;

/**
 * Replaces each message key named in the code by its text in the asked language; the rest of the
 * code stays as it is.
 */
public class DefaultMBLInterpreter implements MBLInterpreter {

    private static final Pattern WORD = Pattern.compile("[\\w.\\-]+");

    private final MessageService messageService;

    public DefaultMBLInterpreter(MessageService messageService) {
        this.messageService = messageService;
    }

    @Override
    public String executeMBL(String mblCode, Lang lang) {
        Matcher matcher = WORD.matcher(mblCode);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String word = matcher.group();
            String text = messageService.containsKey(word) ? messageService.getTranslationOrDefault(word, lang, null) : word;
            matcher.appendReplacement(result, Matcher.quoteReplacement(text));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
