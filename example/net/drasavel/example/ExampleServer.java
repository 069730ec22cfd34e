package net.drasavel.example;

import java.io.File;

import net.drasavel.core.Core;
import net.drasavel.core.api.Platform;

/**
 * Stands in for the Minecraft server that loads the core: it hands the core a plugin directory
 * (the first argument, plugins/core by default) and its class loader, and stops it on shutdown.
 */
public class ExampleServer {

    public static void main(String[] args) throws InterruptedException {
        File pluginDirectory = new File(args.length > 0 ? args[0] : "plugins/core");
        pluginDirectory.mkdirs();

        Core core = new Core();
        core.start(new Platform() {
            @Override
            public File getPluginDirectory() {
                return pluginDirectory;
            }

            @Override
            public ClassLoader getPluginClassLoader() {
                return ExampleServer.class.getClassLoader();
            }
        });
        Runtime.getRuntime().addShutdownHook(new Thread(core::stop));
        Thread.currentThread().join();
    }
}
