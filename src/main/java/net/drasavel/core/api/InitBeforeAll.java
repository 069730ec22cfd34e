package net.drasavel.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A bean so marked is created before every other bean of the context, because the others reach
 * MariaDB and Redis through it when they start. InitBeforeAllBeanFactoryPostProcessor applies it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InitBeforeAll {
}
