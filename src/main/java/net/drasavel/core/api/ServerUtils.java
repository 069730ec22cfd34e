/*
 * Detects the running platform by probing for known classes, and resolves this server's name from
 * drasavel.yml in the working directory. The static initializer loads that config through
 * getBaseConfig, which builds it once and caches it. When server-name is unset, the last segment
 * of the working directory path is stored as its value.
 */
package net.drasavel.core.api;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.SneakyThrows;

public final class ServerUtils {

    public static final boolean IS_PLATFORM_BUKKIT = isDefinedClass("org.bukkit.Bukkit");
    public static final boolean IS_PLATFORM_BUNGEE = isDefinedClass("net.md_5.bungee.BungeeCord");

    public static final String CURRENT_SERVER_NAME;

    private static YamlConfig BASE_CONFIG;

    static {
        Path rootServerPath = Paths.get("").toAbsolutePath();
        Splitter fileSeparatorSplitter = Splitter.on(File.separatorChar);

        YamlConfig config = getBaseConfig();
        // For example, a working directory of /srv/lobby1 yields server-name lobby1 when the key
        // is absent.
        CURRENT_SERVER_NAME = config.getOrSet("server-name", Iterables.getLast(fileSeparatorSplitter.split(rootServerPath.toString())));
    }

    @SneakyThrows
    public static YamlConfig getBaseConfig() {
        if (BASE_CONFIG == null) {
            Path rootServerPath = Paths.get("").toAbsolutePath();

            File baseConfig = new File(rootServerPath.toFile(), "drasavel.yml");
            // A missing drasavel.yml is created empty, so YamlConfig always has a file to read.
            if (!baseConfig.exists()) {
                baseConfig.createNewFile();
            }

            BASE_CONFIG = new YamlConfig(baseConfig);
        }
        return BASE_CONFIG;
    }

    private ServerUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Returns false only on ClassNotFoundException; loading the class this way also runs its
     * static initializer.
     */
    public static boolean isDefinedClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

}
