// Stand-in for the event library net.maxim724.event, which no registry serves: only the members the core calls.
package net.maxim724.event.method;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.maxim724.event.api.method.MethodEventProvider;
import net.maxim724.event.api.method.Subscribe;

public class DefaultMethodEventProvider<L, E> implements MethodEventProvider<L, E> {

    private static final Logger log = Logger.getLogger(DefaultMethodEventProvider.class.getName());

    private final Class<?> eventClass;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /**
     * Only @Subscribe methods whose parameter is a subtype of eventClass are registered.
     */
    public DefaultMethodEventProvider(Class<?> eventClass) {
        this.eventClass = eventClass;
    }

    @Override
    public void register(L listener) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                    && eventClass.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method));
            }
        }
    }

    @Override
    public void publish(E event) {
        for (Handler handler : handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    log.log(Level.SEVERE, "Ошибка обработки события " + event + " в " + handler.method, e);
                }
            }
        }
    }

    private static final class Handler {

        private final Object listener;
        private final Method method;

        private Handler(Object listener, Method method) {
            this.listener = listener;
            this.method = method;
        }
    }
}
