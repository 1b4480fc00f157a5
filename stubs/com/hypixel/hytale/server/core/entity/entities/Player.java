// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.packets.player.SetGameMode;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** The player entity's component: a new player starts in Adventure with an empty inventory. */
public class Player {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>();
    private final Inventory inventory = new Inventory();
    private volatile GameMode gameMode = GameMode.Adventure;
    private volatile Transform position;

    public static ComponentType<EntityStore, Player> getComponentType() { return TYPE; }

    public GameMode getGameMode() { return gameMode; }

    public Inventory getInventory() { return inventory; }

    public Transform getPosition() { return position; }

    public void setPosition(Transform position) { this.position = position; }

    /** Tells the registered systems first, then changes the mode and sends it to the client. */
    public static void setGameMode(Ref<EntityStore> ref, GameMode mode, Store<EntityStore> store) {
        Player player = store.getComponent(ref, TYPE);
        for (GameModeChangeSystem system : JavaPlugin.SYSTEMS) {
            system.onGameModeChange(ref, store, player.gameMode, mode);
        }
        player.gameMode = mode;
        store.getComponent(ref, PlayerRef.getComponentType()).getPacketHandler().writeNoCache(new SetGameMode(mode));
    }
}
