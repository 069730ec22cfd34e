/*
 * Wraps Spring beans that declare methods annotated with SyncThreadWarn in a JDK proxy that logs a
 * warning when an annotated method is called from a thread named exactly "netty" or "Server
 * thread". Declared methods are scanned before initialization and the matching bean names
 * recorded; after initialization those beans are replaced by a proxy over their interfaces. Calls
 * then pass through to the bean unchanged.
 */
package net.drasavel.core.api;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.stereotype.Component;

@Component
public class SyncThreadWarnAnnotationBeanPostProcessor implements BeanPostProcessor {

	private static final Logger log = Logger.getLogger(SyncThreadWarnAnnotationBeanPostProcessor.class.getName());

	final Map<String, Class<?>> mapBeansWithSyncThreadWarnAnnotation = new HashMap<>();

	@Autowired
	private ConfigurableListableBeanFactory factory;

	@Override
	public Object postProcessBeforeInitialization(Object bean, @NotNull String beanName) throws BeansException {
		// getDeclaredMethods covers the bean class's own methods, including non-public ones, but
		// not inherited ones.
		List<Method> methods = Arrays.asList(bean.getClass().getDeclaredMethods());
		if (methods.stream().anyMatch(method -> method.isAnnotationPresent(SyncThreadWarn.class))) {
			mapBeansWithSyncThreadWarnAnnotation.put(beanName, bean.getClass());
		}
		return bean;
	}

	@Override
	public Object postProcessAfterInitialization(@NotNull Object bean, @NotNull String beanName) throws BeansException {
		Class<?> aClass = mapBeansWithSyncThreadWarnAnnotation.get(beanName);

		if (aClass != null) {
			return Proxy.newProxyInstance(
					bean.getClass().getClassLoader(),
					bean.getClass().getInterfaces(),
					(proxy, method, args) -> {
						// The annotation is read from the bean definition's class, since the proxy
						// receives interface Method objects that carry no implementation
						// annotations.
						BeanDefinition beanDefinition = factory.getBeanDefinition(beanName);
						String beanClassName = beanDefinition.getBeanClassName();
						Class<?> targetClass = Class.forName(beanClassName);

						Method originalMethod = targetClass.getMethod(method.getName(), method.getParameterTypes());
						SyncThreadWarn annotation = originalMethod.getAnnotation(SyncThreadWarn.class);

						if (annotation != null) {
							// Thread names are compared exactly, so a thread named "netty-1"
							// produces no warning.
							if (Thread.currentThread().getName().equals("netty")
									|| Thread.currentThread().getName().equals("Server thread")) {
								log.warning("Этот метод нельзя использовать в главном потоке сервера или netty потоках:" + method.getName());
								// Logs a new exception through Logger.throwing, at FINER level, so
								// the calling stack is recorded.
								log.throwing(bean.getClass().getName(), method.getName(), new Exception());
							}
						}

						// The warning never blocks the call; the method runs on every thread, and what it throws
						// reaches the caller as it is.
						return AopUtils.invokeJoinpointUsingReflection(bean, method, args);
					}
			);
		}
		return bean;
	}

}
