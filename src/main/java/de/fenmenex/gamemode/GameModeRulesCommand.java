/*
 * Implements the /ggamemode command tree for operators. The bare command lists the plugin's
 * world-to-mode rules. The set and clear subcommands edit that same live map, then persist it
 * through saveConfig, and tp hands off to the plugin's teleportTo. Each command checks OP status
 * itself, because registration grants no permission. A rule change applies only to later world
 * entries, since onWorldJoin looks up the map at join time.
 */
package de.fenmenex.gamemode;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The /ggamemode command tree.
 *
 *   /ggamemode                  list the configured worlds          (OP)
 *   /ggamemode set <w> <mode>   manage a world (Adventure/Creative) (OP)
 *   /ggamemode clear <w>        stop managing a world               (OP)
 *   /ggamemode tp <w>           teleport to a world, loading it     (OP)
 *
 * OP-only permission is enforced per subcommand.
 */
class GameModeRulesCommand extends AbstractPlayerCommand {

    /**
     * Shared plugin instance; the parent and every subcommand read and write its state through
     * this reference.
     */
    private final FenmenexGameMode plugin;

    /**
     * The root command takes no arguments, so a bare /ggamemode reaches execute below, while set,
     * clear and tp are routed to their own classes.
     */
    GameModeRulesCommand(FenmenexGameMode plugin) {
        super("ggamemode", "Per-world game mode: list rules, set/clear a world's mode, tp (OP)");
        this.plugin = plugin;
        addSubCommand(new SetCommand(plugin));
        addSubCommand(new ClearCommand(plugin));
        addSubCommand(new TpCommand(plugin));
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // Listing is OP-only too.
        if (!plugin.isOp(playerRef.getUuid())) {
            context.sendMessage(Message.raw("This is an OP-only command."));
            return;
        }
        // This is the plugin's live map, not a copy. Because loadConfig builds a LinkedHashMap,
        // the listing follows config-file order, with entries added in-game at the end.
        Map<String, String> rules = plugin.worldModes();
        if (rules.isEmpty()) {
            context.sendMessage(Message.raw("No managed worlds. Use /ggamemode set <world> <Adventure|Creative>."));
            return;
        }
        context.sendMessage(Message.raw("Managed worlds (" + rules.size() + "):"));
        for (Map.Entry<String, String> e : rules.entrySet()) {
            context.sendMessage(Message.raw("  " + e.getKey() + " -> " + e.getValue()));
        }
    }

    /** /ggamemode set <world> <mode> — add or overwrite a managed world. */
    static class SetCommand extends AbstractPlayerCommand {
        private final FenmenexGameMode plugin;
        private final RequiredArg<String> worldArg;
        private final RequiredArg<String> modeArg;

        SetCommand(FenmenexGameMode plugin) {
            super("set", "Manage a world: /ggamemode set <world> <Adventure|Creative>");
            this.plugin = plugin;
            // Arguments are positional in declaration order, so the world name comes before the
            // mode.
            this.worldArg = withRequiredArg("world", "World name", ArgTypes.STRING);
            this.modeArg = withRequiredArg("mode", "Adventure or Creative", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!plugin.isOp(playerRef.getUuid())) {
                context.sendMessage(Message.raw("This is an OP-only command."));
                return;
            }
            String name = worldArg.get(context);
            String requested = modeArg.get(context);
            // Matches the mode case-insensitively and stores the canonical spelling, for example
            // "CREATIVE" becomes "Creative". Any other word, such as "survival", yields null and
            // is rejected.
            String mode = "creative".equalsIgnoreCase(requested) ? "Creative"
                    : "adventure".equalsIgnoreCase(requested) ? "Adventure" : null;
            if (mode == null) {
                context.sendMessage(Message.raw(
                        "Unknown mode '" + requested + "'. Use Adventure or Creative."));
                return;
            }
            // Overwrites any existing rule for the same name. The name is not checked against
            // existing worlds; a rule for an unknown world simply never matches a join. Players
            // already inside the world keep their mode until they re-enter.
            plugin.worldModes().put(name, mode);
            // Rewrites only the worldModes key, keeping _info and other keys, through an atomic
            // temp-file move.
            plugin.saveConfig();
            context.sendMessage(Message.raw(
                    "World '" + name + "' now switches players to " + mode + " on entry."));
        }
    }

    /** /ggamemode clear <world> — stop managing a world. */
    static class ClearCommand extends AbstractPlayerCommand {
        private final FenmenexGameMode plugin;
        private final RequiredArg<String> worldArg;

        ClearCommand(FenmenexGameMode plugin) {
            super("clear", "Stop managing a world: /ggamemode clear <world>");
            this.plugin = plugin;
            this.worldArg = withRequiredArg("world", "World name", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!plugin.isOp(playerRef.getUuid())) {
                context.sendMessage(Message.raw("This is an OP-only command."));
                return;
            }
            String name = worldArg.get(context);
            // remove returns null when the world had no rule, and that drives the reply below. The
            // config is rewritten in both cases. Players later entering this now-unmanaged world
            // get their remembered mode restored.
            String removed = plugin.worldModes().remove(name);
            plugin.saveConfig();
            context.sendMessage(Message.raw(removed != null
                    ? "World '" + name + "' is no longer managed."
                    : "World '" + name + "' was not managed."));
        }
    }

    /** /ggamemode tp <world> — teleport to a world, loading it first if it is not running. */
    static class TpCommand extends AbstractPlayerCommand {
        private final FenmenexGameMode plugin;
        private final RequiredArg<String> worldArg;

        TpCommand(FenmenexGameMode plugin) {
            super("tp", "Teleport to a world (loads it if needed): /ggamemode tp <world>");
            this.plugin = plugin;
            this.worldArg = withRequiredArg("world", "World name", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!plugin.isOp(playerRef.getUuid())) {
                context.sendMessage(Message.raw("This is an OP-only command."));
                return;
            }
            // teleportTo either teleports straight into a running world or first checks the world
            // folder on disk and loads it. The current world is passed so that the Teleport
            // component is added on this player's own world thread.
            plugin.teleportTo(store, ref, playerRef, world, worldArg.get(context));
        }
    }
}
