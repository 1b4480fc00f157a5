// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.math.util;

/** Chunks are 32 by 32 blocks; a chunk's index packs its x and z into one long. */
public final class ChunkUtil {
    private ChunkUtil() { }

    public static long indexChunkFromBlock(int blockX, int blockZ) {
        return ((long) (blockX >> 5) << 32) | ((blockZ >> 5) & 0xFFFFFFFFL);
    }
}
