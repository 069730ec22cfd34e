/*
 * Wraps Spring beans that expose methods annotated with StopWatch in a JDK proxy that times each
 * annotated call and logs it when it takes at least the annotation's threshold in milliseconds.
 * Before initialization, beans with such public methods are recorded by name; after
 * initialization, those beans are replaced by the proxy. The proxy implements only the bean's
 * interfaces, so it can time only methods that callers reach through those interfaces.
 */
package net.drasavel.core.api;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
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
public class StopWatchAnnotationBeanPostProcessor implements BeanPostProcessor {

	private static final Logger log = Logger.getLogger(StopWatchAnnotationBeanPostProcessor.class.getName());

	/**
	 * Bean name to class, filled in postProcessBeforeInitialization and read in
	 * postProcessAfterInitialization to decide which beans get proxied.
	 */
	final Map<String, Class<?>> mapBeansWithStopWatchBeanAnnotationMethods = new HashMap<>();

	@Autowired
	private ConfigurableListableBeanFactory factory;

	@Override
	public Object postProcessBeforeInitialization(Object bean, @NotNull String beanName) throws BeansException {
		Method[] methods = bean.getClass().getMethods();
		if (Arrays.stream(methods).anyMatch(method -> method.isAnnotationPresent(StopWatch.class))) {
			mapBeansWithStopWatchBeanAnnotationMethods.put(beanName, bean.getClass());
		}

		return bean;
	}

	@Override
	public Object postProcessAfterInitialization(@NotNull Object bean, @NotNull String beanName) throws BeansException {
		Class<?> aClass = mapBeansWithStopWatchBeanAnnotationMethods.get(beanName);

		if (aClass != null) {
			return Proxy.newProxyInstance(
					bean.getClass().getClassLoader(),
					bean.getClass().getInterfaces(),
					(proxy, method, args) -> {
						// The annotation is looked up on the bean definition's class rather than
						// on the Method the proxy receives, because that Method belongs to an
						// interface and carries no annotations from the implementation.
						BeanDefinition beanDefinition = factory.getBeanDefinition(beanName);
						String beanClassName = beanDefinition.getBeanClassName();
						Class<?> targetClass = Class.forName(beanClassName);

						Method originalMethod = targetClass.getMethod(method.getName(), method.getParameterTypes());
						StopWatch annotation = originalMethod.getAnnotation(StopWatch.class);

						if (annotation != null) {
							long before = System.currentTimeMillis();
							Object returnValue = AopUtils.invokeJoinpointUsingReflection(bean, method, args);
							long timeExecution = System.currentTimeMillis() - before;

							// With a threshold of 100, a call taking 100 ms is logged and one
							// taking 99 ms is not.
							if (timeExecution >= annotation.timeThreshold()) {
								log.info("Метод " + method.getName() + " выполнялся " + timeExecution + " миллисекунд.");
							}

							return returnValue;
						} else {
							return AopUtils.invokeJoinpointUsingReflection(bean, method, args);
						}
					}
			);
		}
		return bean;
	}

}
