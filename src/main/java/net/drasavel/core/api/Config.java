package net.drasavel.core.api;

public interface Config {

    /**
     * Gives the stored value, or stores the default, saves the file and gives the default.
     */
    <T> T getOrSet(String key, T def);

    /**
     * Kept as a comment at the top of the file.
     */
    void setDescription(String description);

    void reload();
}
