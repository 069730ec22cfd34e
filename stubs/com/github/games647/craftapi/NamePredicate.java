// Stand-in for the craftapi library, which no registry serves: only the members the core calls.
package com.github.games647.craftapi;

import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * True for a valid Minecraft name: 3 to 16 letters, digits or underscores.
 */
public class NamePredicate implements Predicate<String> {

    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

    @Override
    public boolean test(String name) {
        return name != null && NAME.matcher(name).matches();
    }
}
