// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Fired before a player entity is added to a world's store. */
public class AddPlayerToWorldEvent {
    private final Holder<EntityStore> holder;
    private final World world;

    public AddPlayerToWorldEvent(Holder<EntityStore> holder, World world) {
        this.holder = holder;
        this.world = world;
    }

    public Holder<EntityStore> getHolder() { return holder; }

    public World getWorld() { return world; }
}
