// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.server.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

/**
 * Starts the plugin named by manifest.json, then takes typed console lines until "stop":
 * op <player> | join <player> <world> | give <player> <item> <count> | show <player> |
 * <player> /<command> [words...] | stop. Files are kept under the folder it was started in.
 */
public final class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(1, task -> {
        Thread t = new Thread(task, "scheduler");
        t.setDaemon(true);
        return t;
    });
    private static final Transform SPAWN = new Transform(0, 100, 0);
    private static final Map<String, Holder<EntityStore>> PLAYERS = new ConcurrentHashMap<>();

    private HytaleServer() { }

    public static void main(String[] args) throws Exception {
        JsonObject manifest;
        try (Reader reader = new InputStreamReader(HytaleServer.class.getResourceAsStream("/manifest.json"),
                StandardCharsets.UTF_8)) {
            manifest = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String name = manifest.get("Name").getAsString();
        JavaPlugin plugin = (JavaPlugin) Class.forName(manifest.get("Main").getAsString())
                .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(Path.of("mods", name)));
        plugin.enable();
        System.out.println("Server ready with " + name + " " + manifest.get("Version").getAsString()
                + ". Type: op <player> | join <player> <world> | give <player> <item> <count> | show <player>"
                + " | <player> /<command> [words...] | stop");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                run(line.trim().split("\\s+"));
            } catch (RuntimeException e) {
                System.out.println("Cannot do '" + line.trim() + "': " + e.getMessage());
            }
        }
        plugin.disable();
        System.out.println("Server stopped.");
    }

    private static void run(String[] words) {
        switch (words[0]) {
            case "":
                return;
            case "op":
                PermissionsModule.get().addUserPermission(playerRef(words[1]).getUuid(), "*");
                System.out.println(words[1] + " is now an OP");
                return;
            case "join":
                Universe.get().startWorld(words[2]).addPlayer(player(words[1]), SPAWN);
                return;
            case "give":
                ItemStack stack = new ItemStack(words[2], Integer.parseInt(words[3]));
                inWorld(words[1], player -> {
                    ItemContainer hotbar = player.getInventory().getHotbar();
                    for (short slot = 0; slot < hotbar.getCapacity(); slot++) {
                        if (hotbar.getItemStack(slot) == null) {
                            hotbar.setItemStackForSlot(slot, stack);
                            return;
                        }
                    }
                    System.out.println(words[1] + "'s hotbar is full");
                });
                return;
            case "show":
                inWorld(words[1], player -> System.out.println(show(words[1], player)));
                return;
            default:
                AbstractPlayerCommand command = words.length > 1 && words[1].startsWith("/")
                        ? JavaPlugin.COMMANDS.get(words[1].substring(1)) : null;
                if (command == null) throw new IllegalArgumentException("unknown console line or command");
                ref(words[0]); // a player who has not joined a world cannot run commands
                command.run(playerRef(words[0]), words[1], List.of(words).subList(2, words.length));
        }
    }

    /** One line: world, position, mode, then every non-empty slot by section. */
    private static String show(String name, Player player) {
        World world = ref(name).getStore().getExternalData().getWorld();
        Inventory inventory = player.getInventory();
        StringJoiner slots = new StringJoiner(", ", "; inventory: ", "").setEmptyValue("; inventory: empty");
        String[] sections = {"hotbar", "storage", "armor", "tools", "utility", "backpack"};
        ItemContainer[] containers = {inventory.getHotbar(), inventory.getStorage(), inventory.getArmor(),
                inventory.getTools(), inventory.getUtility(), inventory.getBackpack()};
        for (int i = 0; i < sections.length; i++) {
            for (short slot = 0; slot < containers[i].getCapacity(); slot++) {
                ItemStack stack = containers[i].getItemStack(slot);
                if (stack != null) slots.add(sections[i] + " " + slot + " " + stack);
            }
        }
        return name + " in " + world.getName() + " at " + player.getPosition() + ", " + player.getGameMode() + slots;
    }

    /** Runs a task on the thread of the world the player is in. */
    private static void inWorld(String name, Consumer<Player> task) {
        ref(name).getStore().getExternalData().getWorld().execute(() -> task.accept(player(name).getComponent(Player.getComponentType())));
    }

    private static Ref<EntityStore> ref(String name) {
        Ref<EntityStore> ref = playerRef(name).getReference();
        if (ref == null) throw new IllegalStateException(name + " has not joined a world");
        return ref;
    }

    private static PlayerRef playerRef(String name) { return player(name).getComponent(PlayerRef.getComponentType()); }

    /** A new player starts with no world, in Adventure, with an empty inventory. */
    private static Holder<EntityStore> player(String name) {
        return PLAYERS.computeIfAbsent(name, n -> {
            Holder<EntityStore> holder = new Holder<>();
            holder.putComponent(PlayerRef.getComponentType(), new PlayerRef(n));
            holder.putComponent(Player.getComponentType(), new Player());
            return holder;
        });
    }
}
