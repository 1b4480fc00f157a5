// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.component;

/** An entity in one store; invalid once the entity has left that store. */
public class Ref<ECS> {
    private final Store<ECS> store;
    private volatile boolean valid = true;

    Ref(Store<ECS> store) { this.store = store; }

    public boolean isValid() { return valid; }

    public Store<ECS> getStore() { return store; }

    void invalidate() { valid = false; }
}
