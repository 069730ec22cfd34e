package net.drasavel.core.api;

import java.io.File;

/**
 * What the server that loads the core hands it: the plug-in's directory and class loader.
 */
public interface Platform {

    File getPluginDirectory();

    ClassLoader getPluginClassLoader();
}
