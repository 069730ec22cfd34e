// Stand-in for the event library net.maxim724.event, which no registry serves: only the members the core calls.
package net.maxim724.event.api.method;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a listener's method of one parameter, called for each published event that parameter
 * accepts.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
}
