/*
 * Keeps a flat YAML file in memory as an ordered map loaded on construction and again on reload.
 * getOrSet and setDescription each rewrite the whole file, description as comment lines first,
 * then the values. Every public method is synchronized on the instance, so a save never
 * interleaves with a reload or another write.
 */
package net.drasavel.core.api;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * A flat key-value YAML file.
 */
public class YamlConfig implements Config {

    private final File file;
    private final Yaml yaml;
    /**
     * Insertion order is kept, so keys are saved in the order the file had or they were first
     * asked for.
     */
    private Map<String, Object> values = new LinkedHashMap<>();
    private String description;

    public YamlConfig(File file) {
        this.file = file;
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        this.yaml = new Yaml(options);
        reload();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T getOrSet(String key, T def) {
        if (values.containsKey(key)) {
            // The cast is unchecked: a stored value of another type fails with ClassCastException
            // only where the caller uses it.
            return (T) values.get(key);
        }
        values.put(key, def);
        // Only a missing key writes the file, so the first start writes each default once.
        save();
        return def;
    }

    @Override
    public synchronized void setDescription(String description) {
        this.description = description;
        save();
    }

    @Override
    public synchronized void reload() {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Map<String, Object> loaded = yaml.load(reader);
            // An empty file loads as null and becomes an empty map; a copy keeps the map mutable
            // and ordered.
            values = loaded == null ? new LinkedHashMap<>() : new LinkedHashMap<>(loaded);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void save() {
        StringBuilder text = new StringBuilder();
        if (description != null) {
            // A description of "a\nb" is written as "# a" and "# b" on their own lines.
            for (String line : description.split("\n")) {
                text.append("# ").append(line).append('\n');
            }
        }
        // With no values only the comment lines are written.
        if (!values.isEmpty()) {
            text.append(yaml.dump(values));
        }
        try {
            Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
