// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.world.World;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/** The running worlds; worlds on disk live in universe/worlds/<name>/ under the current folder. */
public class Universe {
    private static final Universe INSTANCE = new Universe();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();

    public static Universe get() { return INSTANCE; }

    public World getWorld(String name) { return worlds.get(name); }

    public World startWorld(String name) { return worlds.computeIfAbsent(name, World::new); }

    /** Starts a world that exists on disk; fails for any other. */
    public CompletableFuture<World> loadWorld(String name) {
        return CompletableFuture.supplyAsync(() -> {
            if (!Files.exists(Path.of("universe", "worlds", name, "config.json"))) {
                throw new IllegalArgumentException("No world '" + name + "' on disk");
            }
            return startWorld(name);
        }, HytaleServer.SCHEDULED_EXECUTOR);
    }
}
