package net.drasavel.core;

import net.drasavel.core.api.AfterServerStartupEvent;
import net.drasavel.core.api.EventProviders;
import net.drasavel.core.api.Platform;
import net.drasavel.core.util.SpringUtils;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The start that a server's plug-in loader calls: creates every service of the core, then tells
 * them the server is up.
 */
public class Core {

    private ConfigurableApplicationContext context;

    public void start(Platform platform) {
        // The platform lives in a parent context, from which the services get it injected.
        GenericApplicationContext parent = new GenericApplicationContext();
        parent.getBeanFactory().registerSingleton("platform", platform);
        parent.refresh();
        context = SpringUtils.createContext(CoreConfiguration.class, platform.getPluginClassLoader(), parent);
        for (String name : context.getBeanDefinitionNames()) {
            EventProviders.EVENT_PROVIDER.register(context.getBean(name));
        }
        EventProviders.EVENT_PROVIDER.publish(new AfterServerStartupEvent());
    }

    public void stop() {
        context.close();
    }

    public ConfigurableApplicationContext getContext() {
        return context;
    }

    @Configuration
    @ComponentScan("net.drasavel.core")
    public static class CoreConfiguration {
    }
}
