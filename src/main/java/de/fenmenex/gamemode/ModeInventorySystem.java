package de.fenmenex.gamemode;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.entity.entities.GameModeChangeSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Swaps a player's Adventure/Creative inventories on every game mode change, before the new
 * mode is in force, while separateInventories is on. OPs keep one inventory.
 */
class ModeInventorySystem extends GameModeChangeSystem {

    private final FenmenexGameMode plugin;

    ModeInventorySystem(FenmenexGameMode plugin) { this.plugin = plugin; }

    @Override
    public void onGameModeChange(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                 @Nonnull GameMode exiting, @Nonnull GameMode entering) {
        if (!plugin.separateInventories()) return;
        Player player = store.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (player == null || playerRef == null) return;
        if (plugin.isOp(playerRef.getUuid())) return; // OPs are exempt entirely
        plugin.swapInventory(player, playerRef, exiting, entering);
    }
}
