// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.server.core.universe.world.World;

/** The external data of a world's entity store. */
public class EntityStore {
    private final World world;

    public EntityStore(World world) { this.world = world; }

    public World getWorld() { return world; }
}
