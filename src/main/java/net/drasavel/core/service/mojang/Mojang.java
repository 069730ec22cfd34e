package net.drasavel.core.service.mojang;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.drasavel.core.api.ServerUtils;

/**
 * A client of Mojang's profile web service, whose address comes from drasavel.yml.
 */
public class Mojang {

    private final Gson gson = new Gson();
    private String profileUrl;

    public Mojang connect() {
        profileUrl = ServerUtils.getBaseConfig().getOrSet("mojang-profile-url", "https://api.mojang.com/users/profiles/minecraft/");
        return this;
    }

    /**
     * The id (32 hex digits) the service answers for the name, or null when it does not know it.
     */
    public String getUUIDOfUsername(String name) throws IOException {
        URL url = new URL(profileUrl + URLEncoder.encode(name, StandardCharsets.UTF_8));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        int code = connection.getResponseCode();
        if (code == 204 || code == 404) {
            return null;
        }
        if (code != 200) {
            throw new IOException("response code = " + code + ", player = " + name);
        }
        try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, JsonObject.class).get("id").getAsString();
        }
    }
}
