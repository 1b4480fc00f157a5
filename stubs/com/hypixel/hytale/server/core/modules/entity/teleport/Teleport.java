// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Added to an entity, moves it into a world at a position (see Store.addComponent). */
public class Teleport {
    private static final ComponentType<EntityStore, Teleport> TYPE = new ComponentType<>();
    private final World world;
    private final Transform transform;

    private Teleport(World world, Transform transform) {
        this.world = world;
        this.transform = transform;
    }

    public static ComponentType<EntityStore, Teleport> getComponentType() { return TYPE; }

    public static Teleport createForPlayer(World world, Transform transform) { return new Teleport(world, transform); }

    public World getWorld() { return world; }

    public Transform getTransform() { return transform; }
}
