// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.GameModeChangeSystem;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** A plugin the server loads; what it registers is kept server-wide. */
public abstract class JavaPlugin {
    private static final Map<Class<?>, List<Consumer<Object>>> LISTENERS = new ConcurrentHashMap<>();
    public static final List<GameModeChangeSystem> SYSTEMS = new CopyOnWriteArrayList<>();
    public static final Map<String, AbstractPlayerCommand> COMMANDS = new ConcurrentHashMap<>();
    private final JavaPluginInit init;

    protected JavaPlugin(JavaPluginInit init) { this.init = init; }

    protected void setup() { }

    protected void shutdown() { }

    /** The server's side: runs setup when the plugin is loaded, shutdown when the server stops. */
    public final void enable() { setup(); }

    public final void disable() { shutdown(); }

    public Path getDataDirectory() { return init.getDataDirectory(); }

    public EventRegistry getEventRegistry() { return new EventRegistry(); }

    public EntityStoreRegistry getEntityStoreRegistry() { return new EntityStoreRegistry(); }

    public CommandRegistry getCommandRegistry() { return new CommandRegistry(); }

    /** Hands an event to every global listener of its class. */
    public static void dispatch(Object event) {
        for (Consumer<Object> listener : LISTENERS.getOrDefault(event.getClass(), List.of())) listener.accept(event);
    }

    public static final class EventRegistry {
        @SuppressWarnings("unchecked")
        public <E> void registerGlobal(Class<E> type, Consumer<E> listener) {
            LISTENERS.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) listener);
        }
    }

    public static final class EntityStoreRegistry {
        public void registerSystem(GameModeChangeSystem system) { SYSTEMS.add(system); }
    }

    public static final class CommandRegistry {
        public void registerCommand(AbstractPlayerCommand command) { COMMANDS.put(command.getName(), command); }
    }
}
