// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A system of the entity store, told of each game mode change before the new mode is in force. */
public abstract class GameModeChangeSystem {
    public abstract void onGameModeChange(Ref<EntityStore> ref, Store<EntityStore> store,
                                          GameMode exiting, GameMode entering);
}
