// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.component;

import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The entities of one world, with the world's data as external data. */
public class Store<ECS> {
    private final ECS externalData;
    private final Map<Ref<ECS>, Holder<ECS>> entities = new ConcurrentHashMap<>();

    public Store(ECS externalData) { this.externalData = externalData; }

    public ECS getExternalData() { return externalData; }

    public Ref<ECS> addEntity(Holder<ECS> holder) {
        Ref<ECS> ref = new Ref<>(this);
        entities.put(ref, holder);
        return ref;
    }

    public void removeEntity(Ref<ECS> ref) {
        entities.remove(ref);
        ref.invalidate();
    }

    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Holder<ECS> holder = entities.get(ref);
        return holder == null ? null : holder.getComponent(type);
    }

    /** A Teleport is carried out at once: the entity moves into the teleport's world. */
    @SuppressWarnings("unchecked")
    public <T> void addComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        Holder<ECS> holder = entities.get(ref);
        if (holder == null) throw new IllegalStateException("Entity is not in this store");
        if (component instanceof Teleport) {
            Teleport teleport = (Teleport) component;
            teleport.getWorld().addPlayer((Holder<EntityStore>) holder, teleport.getTransform());
        } else {
            holder.putComponent(type, component);
        }
    }
}
