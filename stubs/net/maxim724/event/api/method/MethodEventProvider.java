// Stand-in for the event library net.maxim724.event, which no registry serves: only the members the core calls.
package net.maxim724.event.api.method;

/**
 * Hands each published event to the @Subscribe methods of the registered listeners.
 */
public interface MethodEventProvider<L, E> {

    void register(L listener);

    void publish(E event);
}
