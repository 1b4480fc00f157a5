// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** A command a player runs; it executes on the player's world thread. */
public abstract class AbstractPlayerCommand {
    private final String name;
    private final String description;
    private final Map<String, AbstractPlayerCommand> subCommands = new ConcurrentHashMap<>();
    private final List<RequiredArg<?>> requiredArgs = new ArrayList<>();

    protected AbstractPlayerCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() { return name; }

    public void addSubCommand(AbstractPlayerCommand command) { subCommands.put(command.name, command); }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, Function<String, T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, requiredArgs.size(), type);
        requiredArgs.add(arg);
        return arg;
    }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);

    /** The server's side: picks a subcommand by the next word, fills the arguments in order and runs. */
    public void run(PlayerRef playerRef, String usage, List<String> words) {
        AbstractPlayerCommand sub = words.isEmpty() ? null : subCommands.get(words.get(0));
        if (sub != null) {
            sub.run(playerRef, usage + " " + sub.name, words.subList(1, words.size()));
            return;
        }
        if (words.size() < requiredArgs.size()) {
            StringBuilder line = new StringBuilder("Usage: " + usage);
            for (RequiredArg<?> arg : requiredArgs) line.append(" <").append(arg.getName()).append('>');
            playerRef.sendMessage(Message.raw(line + " - " + description));
            return;
        }
        Ref<EntityStore> ref = playerRef.getReference();
        World world = ref.getStore().getExternalData().getWorld();
        CommandContext context = new CommandContext(playerRef, List.copyOf(words));
        world.execute(() -> execute(context, ref.getStore(), ref, playerRef, world));
    }
}
