/*
 * Static helpers that build and start Spring application contexts, either from an XML resource or
 * from an annotated configuration class. Each helper takes a class loader and can also take active
 * profiles and, for the class-based form, a parent context. Every method applies its settings
 * first and calls refresh last. refresh loads the bean definitions and creates the singletons, so
 * profiles or a class loader set after it would not reach those beans.
 */
package net.drasavel.core.util;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public final class SpringUtils {

    public static ClassPathXmlApplicationContext createContext(String resourceName,
                                                               ClassLoader classLoader) {
        // The class loader is set before refresh so the resource and the bean classes resolve
        // through it.
        final ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext();
        context.setClassLoader(classLoader);
        context.setConfigLocation(resourceName);
        context.refresh();
        return context;
    }

    public static ClassPathXmlApplicationContext createContext(String resourceName,
                                                               ClassLoader classLoader,
                                                               final Collection<String> profiles) {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext();
        // Profiles are activated before refresh so that profile-specific bean definitions are
        // included.
        profiles.forEach(context.getEnvironment()::addActiveProfile);
        context.setClassLoader(classLoader);
        context.setConfigLocation(resourceName);
        context.refresh();
        return context;
    }

    public static ConfigurableApplicationContext createContext(@NotNull Class<?> configurationClass,
                                                               final ClassLoader classLoader,
                                                               @Nullable final ApplicationContext parent) {
        // Delegates with an empty profile list, so no extra profile is activated.
        return createContext(configurationClass, classLoader, parent, Collections.emptyList());
    }

    public static ConfigurableApplicationContext createContext(@NotNull Class<?> configurationClass,
                                                               final ClassLoader classLoader,
                                                               @Nullable final ApplicationContext parent,
                                                               Collection<String> profiles
    ) {
        final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.register(configurationClass);
        context.setClassLoader(classLoader);
        if (!profiles.isEmpty()) {
            profiles.forEach(context.getEnvironment()::addActiveProfile);
        }
        if (parent != null) {
            // With a parent, beans not defined here are looked up in the parent context.
            context.setParent(parent);
        }
        context.refresh();

        return context;
    }

    /**
     * Throws even when invoked through reflection, so no instance can exist.
     */
    private SpringUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be " +
                "instantiated");
    }
}
