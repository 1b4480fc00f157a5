// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.component;

/** Identifies one kind of component of the entities of a store. */
public final class ComponentType<ECS, T> {
}
