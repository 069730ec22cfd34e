/*
 * Holds one shared method-based event provider, typed over Object, as a constant; the class itself
 * cannot be instantiated.
 */
package net.drasavel.core.api;

import net.maxim724.event.api.method.MethodEventProvider;
import net.maxim724.event.method.DefaultMethodEventProvider;

public final class EventProviders {

    public final static MethodEventProvider<Object, Object> EVENT_PROVIDER = new DefaultMethodEventProvider<>(Object.class);

    private EventProviders() {
        throw new UnsupportedOperationException();
    }

}
