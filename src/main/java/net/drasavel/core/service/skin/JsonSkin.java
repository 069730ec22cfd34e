package net.drasavel.core.service.skin;

import lombok.Getter;

/**
 * The session server's profile JSON, as Gson reads it.
 */
@Getter
public class JsonSkin {

    private String id;
    private String name;
    private Property[] properties;

    @Getter
    public static class Property {

        private String name;
        private String value;
        private String signature;
    }
}
