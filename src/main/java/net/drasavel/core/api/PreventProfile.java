package net.drasavel.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

/**
 * The bean is skipped when one of the listed profiles is active (with regex, when an active
 * profile matches one of them).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Conditional(PreventProfileCondition.class)
public @interface PreventProfile {

    String[] value();

    boolean regex() default false;
}
