package net.drasavel.core.service.message;

import java.util.EnumMap;
import java.util.Map;

import lombok.Getter;

import net.drasavel.core.api.Lang;

/**
 * One message key's text in each language.
 */
@Getter
public class LangMessage {

    private final Map<Lang, String> message = new EnumMap<>(Lang.class);
}
