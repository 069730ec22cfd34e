/*
 * Runs once on the bean factory before any application bean is created, rewriting bean definitions
 * rather than beans. It sorts application-role definitions into @InitBeforeAll beans and other
 * beans, then puts every marked name in front of each other bean's depends-on list, so Spring
 * builds the marked ones first.
 */
package net.drasavel.core.api;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * Makes every application bean depend on the beans marked @InitBeforeAll, so those are created
 * first.
 */
@Component
public class InitBeforeAllBeanFactoryPostProcessor implements BeanFactoryPostProcessor {

    @Override
    public void postProcessBeanFactory(@NotNull ConfigurableListableBeanFactory factory) throws BeansException {
        List<String> first = new ArrayList<>();
        List<BeanDefinition> others = new ArrayList<>();
        for (String name : factory.getBeanDefinitionNames()) {
            BeanDefinition definition = factory.getBeanDefinition(name);
            // Infrastructure beans and definitions without a class name, such as factory-method
            // beans, are passed over.
            if (definition.getRole() != BeanDefinition.ROLE_APPLICATION || definition.getBeanClassName() == null) {
                continue;
            }
            Class<?> type = ClassUtils.resolveClassName(definition.getBeanClassName(), factory.getBeanClassLoader());
            if (type.isAnnotationPresent(InitBeforeAll.class)) {
                first.add(name);
            } else if (!BeanPostProcessor.class.isAssignableFrom(type) && !BeanFactoryPostProcessor.class.isAssignableFrom(type)) {
                others.add(definition);
            }
        }
        for (BeanDefinition definition : others) {
            // Marked names go first, existing ones are kept after; with A marked and B depending
            // on C, B becomes [A, C].
            List<String> dependsOn = new ArrayList<>(first);
            if (definition.getDependsOn() != null) {
                dependsOn.addAll(List.of(definition.getDependsOn()));
            }
            definition.setDependsOn(dependsOn.toArray(new String[0]));
        }
    }
}
