// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A running world: its tasks run in order on its own thread. */
public class World {
    private final String name;
    private final Store<EntityStore> store = new Store<>(new EntityStore(this));
    private final Set<Long> loadedChunks = ConcurrentHashMap.newKeySet();
    private final ExecutorService thread;

    public World(String name) {
        this.name = name;
        thread = Executors.newSingleThreadExecutor(task -> {
            Thread t = new Thread(task, "world-" + name);
            t.setDaemon(true);
            return t;
        });
    }

    public String getName() { return name; }

    public void execute(Runnable task) {
        thread.execute(() -> {
            try { task.run(); } catch (Throwable t) { t.printStackTrace(); }
        });
    }

    /** Loads a chunk of this world; call it on this world's thread. */
    public void loadChunk(long chunkIndex) { loadedChunks.add(chunkIndex); }

    /** Fires AddPlayerToWorldEvent, then on this world's thread moves the entity here from its previous world. */
    public void addPlayer(Holder<EntityStore> holder, Transform position) {
        JavaPlugin.dispatch(new AddPlayerToWorldEvent(holder, this));
        execute(() -> {
            PlayerRef playerRef = holder.getComponent(PlayerRef.getComponentType());
            Ref<EntityStore> previous = playerRef.getReference();
            if (previous != null) previous.getStore().removeEntity(previous);
            holder.getComponent(Player.getComponentType()).setPosition(position);
            playerRef.setReference(store.addEntity(holder));
        });
    }
}
