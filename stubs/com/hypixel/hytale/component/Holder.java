// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The components of one entity; it moves with the entity from store to store. */
public class Holder<ECS> {
    private final Map<ComponentType<ECS, ?>, Object> components = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getComponent(ComponentType<ECS, T> type) { return (T) components.get(type); }

    public <T> void putComponent(ComponentType<ECS, T> type, T component) { components.put(type, component); }
}
