// Stand-in for Velocity's API (com.velocitypowered:velocity-api), which no registry reachable here serves.
package com.velocitypowered.api.event;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the registered listeners and calls their @Subscribe methods with the events fired.
 */
public class EventManager {
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void register(Object plugin, Object listener) { listeners.add(listener); }

    /**
     * Calls, in registration order, every @Subscribe method whose parameter accepts the event, and
     * returns the event as the listeners left it.
     */
    public <E> E fire(E event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (!method.isAnnotationPresent(Subscribe.class) || !method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    method.invoke(listener, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Listener failed on " + event.getClass().getSimpleName(), e);
                }
            }
        }
        return event;
    }
}
