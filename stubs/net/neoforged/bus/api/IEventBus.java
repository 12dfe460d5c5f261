// Stand-in for NeoForge's IEventBus (an interface there): listeners found by event type with typetools.
package net.neoforged.bus.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;

public class IEventBus {
    private final List<Map.Entry<Class<?>, Consumer<Object>>> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> void addListener(Consumer<T> listener) {
        listeners.add(Map.entry(TypeResolver.resolveRawArgument(Consumer.class, listener.getClass()), (Consumer<Object>) listener));
    }

    /**
     * Calls matching listeners in the order they were added, whereas NeoForge also sorts them by
     * priority.
     */
    public <T> T post(T event) {
        for (Map.Entry<Class<?>, Consumer<Object>> l : listeners)
            if (l.getKey().isInstance(event)) l.getValue().accept(event);
        return event;
    }
}
