package de.fenmenex.gamemode;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/** Chunk loading off the caller's thread: a world loads its chunks on its own thread. */
final class ChunkLoader {

    private ChunkLoader() { }

    /** Completes once the chunk is loaded, or exceptionally if loading it fails. */
    static CompletableFuture<Void> getChunkAsync(@Nonnull World world, long chunkIndex) {
        CompletableFuture<Void> loaded = new CompletableFuture<>();
        world.execute(() -> {
            try {
                world.loadChunk(chunkIndex);
                loaded.complete(null);
            } catch (Throwable t) { loaded.completeExceptionally(t); }
        });
        return loaded;
    }
}
