package net.drasavel.core.api;

import java.io.File;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A service with its own &lt;plugin directory&gt;/&lt;config name&gt;.yml. reload() reads the file again
 * and calls afterConfigReload().
 */
public abstract class ConfigurableService implements ReloadableService {

    @Autowired
    private Platform platform;

    protected Config config;

    /**
     * Runs before the service's own start, so its file is there from the first start on.
     */
    @PostConstruct
    public void initConfig() {
        getConfig();
    }

    @SneakyThrows
    public Config getConfig() {
        if (config == null) {
            File file = new File(platform.getPluginDirectory(), getConfigName() + ".yml");
            file.createNewFile();
            config = new YamlConfig(file);
        }
        return config;
    }

    /**
     * DefaultRedisService gives "redis".
     */
    public String getConfigName() {
        String name = StringUtils.removeEnd(StringUtils.removeStart(getClass().getSimpleName(), "Default"), "Service");
        return name.toLowerCase();
    }

    public Platform getPlatform() {
        return platform;
    }

    @Override
    public void reload() {
        getConfig().reload();
        afterConfigReload();
    }

    public void afterConfigReload() {
    }
}
