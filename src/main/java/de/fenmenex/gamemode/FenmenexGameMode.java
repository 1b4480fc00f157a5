package de.fenmenex.gamemode;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.packets.player.SetGameMode;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * FenmenexGameMode — applies a per-world game mode when a non-OP player enters a
 * world listed in config.json, and restores the remembered mode when they enter
 * an unlisted world. Optionally keeps separate Adventure/Creative inventories.
 */
public class FenmenexGameMode extends JavaPlugin {

    /**
     * Assigned in setup; null before that.
     */
    private static FenmenexGameMode INSTANCE;
    public static FenmenexGameMode get() { return INSTANCE; }

    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private Path dataDir;
    private Path configFile;
    private Path savedFile;
    /**
     * Replaced whole by loadConfig and changed in place by /ggamemode set and clear through
     * worldModes().
     */
    private Map<String, String> worldModes = new LinkedHashMap<>();
    // uuid -> the mode the player held before entering a managed world, persisted to
    // saved-modes.json and restored when they enter an unmanaged world.
    private final ConcurrentHashMap<String, String> savedModes = new ConcurrentHashMap<>();
    // Two inventories per player, one per mode (true by default).
    private boolean separateInventories = true;
    private Path invDir; // <datadir>/inventories/<uuid>.json

    boolean separateInventories() { return separateInventories; }

    public FenmenexGameMode(@Nonnull JavaPluginInit init) { super(init); }

    @Override
    protected void setup() {
        INSTANCE = this;
        try {
            dataDir = getDataDirectory();
            configFile = dataDir.resolve("config.json");
            savedFile = dataDir.resolve("saved-modes.json");
            // Must exist before loadConfig writes the template into it.
            Files.createDirectories(dataDir);
            // Both loads run before the join listener is registered, so the first event already
            // sees the rules and remembered modes.
            loadConfig();
            loadSaved();
            invDir = dataDir.resolve("inventories");
            Files.createDirectories(invDir);
            getEventRegistry().registerGlobal(AddPlayerToWorldEvent.class, this::onWorldJoin);
            getEntityStoreRegistry().registerSystem(new ModeInventorySystem(this));
            // /ggamemode: list the managed worlds, change them in-game, and
            // teleport (all OP-only).
            getCommandRegistry().registerCommand(new GameModeRulesCommand(this));
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    protected void shutdown() { saveSaved(); }

    private void onWorldJoin(AddPlayerToWorldEvent event) {
        try {
            PlayerRef playerRef = event.getHolder().getComponent(PlayerRef.getComponentType());
            World world = event.getWorld();
            if (playerRef == null || world == null) return;
            if (isOp(playerRef.getUuid())) return; // OPs are exempt entirely
            // The player may not be in the world's store yet, so scheduleApply retries
            // until they are.
            scheduleApply(playerRef, world, worldModes.get(world.getName()), 120);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** Polls until the player is materialised in the world, then applies (switch or restore). */
    private void scheduleApply(@Nonnull PlayerRef playerRef, @Nonnull World world, String target, int retries) {
        // Ready means a valid ref whose store belongs to this world. A ref still in the previous
        // world's store counts as not ready.
        boolean ready = false;
        try {
            Ref<EntityStore> ref = playerRef.getReference();
            ready = ref != null && ref.isValid()
                    && ref.getStore().getExternalData() != null
                    && ref.getStore().getExternalData().getWorld() == world;
        } catch (Exception ignored) { }
        if (!ready) {
            // Called with 120 retries at 250 ms each, this gives up after about 30 seconds.
            if (retries <= 0) return; // gave up (player left / never materialised)
            HytaleServer.SCHEDULED_EXECUTOR.schedule(
                    () -> scheduleApply(playerRef, world, target, retries - 1), 250, TimeUnit.MILLISECONDS);
            return;
        }
        // Apply on the world thread, then check once more after 2.5s. The second pass
        // is scheduled instead of blocking the world thread.
        world.execute(() -> {
            // applyNow checks materialisation again because the world thread may run this after
            // the player has left.
            Applied applied = applyNow(playerRef, world, target);
            if (applied == null) return; // nothing to apply
            // The 2.5 s wait happens on the shared scheduler, then hands finalizeApply back to the
            // world thread.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(
                    () -> world.execute(() -> finalizeApply(playerRef, world, applied)),
                    2500, TimeUnit.MILLISECONDS);
        });
    }

    /** The outcome of the entry pass: the mode the player should end up in and the
     *  chat message to repeat on the correction pass. */
    private static final class Applied {
        final GameMode desired;
        final String msg;
        Applied(GameMode desired, String msg) { this.desired = desired; this.msg = msg; }
    }

    /** First pass, on the world thread: remember the previous mode and set the new one. */
    private Applied applyNow(@Nonnull PlayerRef playerRef, @Nonnull World world, String target) {
        try {
            // Returning null here also skips the correction pass.
            if (!isMaterialised(playerRef, world)) return null;
            Ref<EntityStore> ref = playerRef.getReference();
            Store<EntityStore> store = ref.getStore();
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) return null;
            GameMode before = player.getGameMode();
            // Saved modes and inventory files are both keyed by this UUID string.
            String key = playerRef.getUuid().toString();

            GameMode desired;
            String msg;
            if (target != null) {
                // Managed world: switch to the config mode. Remember the pre-managed mode
                // once, on first entry.
                desired = parseMode(target);
                if (desired == null) return null;
                // Only the first managed entry records a mode, so Adventure -> Creative world ->
                // Adventure world still restores Adventure later. If the player already held the
                // world's mode, nothing is recorded, and an unmanaged world later leaves their
                // mode as it is.
                if (!savedModes.containsKey(key) && before != null && before != desired) {
                    savedModes.put(key, before.name());
                    // Persisted at once so the remembered mode survives a restart before the
                    // player leaves.
                    saveSaved();
                }
                msg = "Game mode: " + desired.name().toLowerCase() + " (rule of this world)";
            } else {
                // Unmanaged world: restore the remembered mode if we ever changed them.
                String savedMode = savedModes.remove(key);
                if (savedMode == null) return null;
                saveSaved();
                desired = parseMode(savedMode);
                if (desired == null) return null;
                msg = "Game mode restored: " + desired.name().toLowerCase();
            }
            // Creative is not set here; finalizeApply sets it on the second pass.
            if (desired != GameMode.Creative && before != desired) {
                Player.setGameMode(ref, desired, store);
                playerRef.sendMessage(Message.raw(msg));
            }
            return new Applied(desired, msg);
        } catch (Exception e) { e.printStackTrace(); return null; }
    }

    /** Second pass: sets the desired mode if it does not hold yet, otherwise resends
     *  it to the client. */
    private void finalizeApply(@Nonnull PlayerRef playerRef, @Nonnull World world, @Nonnull Applied applied) {
        try {
            if (!isMaterialised(playerRef, world)) return;
            Ref<EntityStore> ref = playerRef.getReference();
            Store<EntityStore> store = ref.getStore();
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) return;
            // For Creative this is the actual switch, 2.5 s after entry. For other modes it
            // corrects a mode that no longer matches.
            if (player.getGameMode() != applied.desired) {
                Player.setGameMode(ref, applied.desired, store);
                playerRef.sendMessage(Message.raw(applied.msg));
            } else {
                // The mode already holds: only resend it to the client.
                playerRef.getPacketHandler().writeNoCache(new SetGameMode(applied.desired));
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** True once the player's Player component exists in this world's store. */
    private boolean isMaterialised(@Nonnull PlayerRef playerRef, @Nonnull World world) {
        try {
            Ref<EntityStore> ref = playerRef.getReference();
            if (ref == null || !ref.isValid()) return false;
            Store<EntityStore> store = ref.getStore();
            // Same test as the readiness check in scheduleApply, plus the Player component.
            if (store.getExternalData() == null || store.getExternalData().getWorld() != world) return false;
            return store.getComponent(ref, Player.getComponentType()) != null;
        } catch (Exception e) { return false; }
    }

    private static GameMode parseMode(String name) {
        if (name == null) return null;
        // Matches any GameMode constant, trimmed and ignoring case, so values written with name()
        // to saved-modes.json parse back.
        for (GameMode m : GameMode.VALUES) {
            if (m.name().equalsIgnoreCase(name.trim())) return m;
        }
        return null;
    }

    // ==================== config ====================

    private static final String CONFIG_TEMPLATE = "{\n"
            + "  \"_info\": \"FenmenexGameMode - per-world game mode. STRICTLY OPT-IN: only worlds listed\n"
            + "under worldModes are managed. Entering a listed world switches the player to that mode\n"
            + "(their previous mode is remembered); entering any unlisted world restores the remembered\n"
            + "mode. Worlds run by other plugins (arenas, player worlds...) should stay unlisted.\n"
            + "Valid modes: Adventure, Creative. Edit while the server is stopped, or use\n"
            + "/ggamemode set <world> <mode> (OP) in-game. The two exampleworld entries below are\n"
            + "just examples showing the format - replace them with your real world names. Entries\n"
            + "for worlds that do not exist are harmless (they simply never match). With\n"
            + "separateInventories on (default) every player has TWO inventories - one for\n"
            + "Adventure, one for Creative - swapped automatically on every mode change, so\n"
            + "creative grabs can never leak into adventure play. Operators are exempt from\n"
            + "everything this plugin does.\",\n"
            + "  \"separateInventories\": true,\n"
            + "  \"worldModes\": {\n"
            + "    \"exampleworld1\": \"Creative\",\n"
            + "    \"exampleworld2\": \"Adventure\"\n"
            + "  }\n"
            + "}";

    private void loadConfig() {
        try {
            // The template is written only when no config exists; an existing file is never
            // overwritten here.
            if (!Files.exists(configFile)) Files.writeString(configFile, CONFIG_TEMPLATE);
            // Malformed JSON throws here before any field is assigned, leaving separateInventories
            // true and worldModes empty.
            Map<String, Object> root = gson.fromJson(Files.readString(configFile), new TypeToken<Map<String, Object>>() {}.getType());
            Object inv = root != null ? root.get("separateInventories") : null;
            // A missing or non-boolean value counts as true, e.g. "separateInventories": "no"
            // keeps separate inventories on.
            separateInventories = !(inv instanceof Boolean) || (Boolean) inv;
            Map<String, String> parsed = new LinkedHashMap<>();
            Object modes = root != null ? root.get("worldModes") : null;
            if (modes instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) modes).entrySet()) {
                    // Non-string values are skipped without notice; keys keep their file order.
                    if (e.getValue() instanceof String) {
                        parsed.put(String.valueOf(e.getKey()), (String) e.getValue());
                    }
                }
            }
            worldModes = parsed;
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** Rewrites only the worldModes map (from /ggamemode set/clear), preserving
     *  the _info help text and other keys, atomically. */
    void saveConfig() {
        try {
            LinkedHashMap<String, Object> root;
            try {
                // The file is read again so other keys on disk are kept and only worldModes is
                // replaced.
                Map<String, Object> existing = gson.fromJson(Files.readString(configFile),
                        new TypeToken<Map<String, Object>>() {}.getType());
                root = existing != null ? new LinkedHashMap<>(existing) : new LinkedHashMap<>();
            } catch (Exception e) {
                root = new LinkedHashMap<>(); // unreadable config: start fresh
            }
            root.put("worldModes", worldModes); // insertion-ordered
            writeAtomic(configFile, gson.toJson(root));
        } catch (Exception e) { e.printStackTrace(); }
    }

    // ==================== saved modes ====================

    private void loadSaved() {
        try {
            if (!Files.exists(savedFile)) return;
            Map<String, String> m = gson.fromJson(Files.readString(savedFile), new TypeToken<Map<String, String>>() {}.getType());
            if (m != null) savedModes.putAll(m);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Synchronized because several world threads and shutdown can call it, and writeAtomic uses
     * one fixed .tmp path per target.
     */
    private synchronized void saveSaved() {
        try { writeAtomic(savedFile, gson.toJson(savedModes)); } catch (Exception e) { e.printStackTrace(); }
    }

    private void writeAtomic(Path target, String content) throws Exception {
        // The temp name is fixed per target, e.g. config.json.tmp. The move replaces the target
        // whole, so a reader never sees a half-written file. If the file system cannot move
        // atomically, move throws and the target stays as it was.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(tmp, content);
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // ==================== separate Adventure/Creative inventories ====================

    /**
     * Stores the player's current inventory under the mode they are LEAVING and
     * loads the stored inventory of the mode they are ENTERING (empty on first use),
     * copying the six containers in place.
     */
    void swapInventory(@Nonnull Player player, @Nonnull PlayerRef playerRef,
                       @Nonnull GameMode exiting, @Nonnull GameMode entering) {
        // Order matters: the leaving inventory is written to disk before the live containers are
        // overwritten. If saving throws, the live inventory is left unchanged.
        try {
            Inventory inv = player.getInventory();
            if (inv == null) return;
            String uuid = playerRef.getUuid().toString();
            Map<String, Map<String, String>> buckets = loadBuckets(uuid);
            LinkedHashMap<String, String> exitSections = new LinkedHashMap<>();
            putSection(exitSections, "hotbar", inv.getHotbar());
            putSection(exitSections, "storage", inv.getStorage());
            putSection(exitSections, "armor", inv.getArmor());
            putSection(exitSections, "tools", inv.getTools());
            putSection(exitSections, "utility", inv.getUtility());
            putSection(exitSections, "backpack", inv.getBackpack());
            // Buckets are keyed by GameMode name, e.g. "Adventure" and "Creative". If exiting
            // equals entering, this reloads exactly what was just stored.
            buckets.put(exiting.name(), exitSections);
            saveBuckets(uuid, buckets);
            // Null the first time a mode is entered. Each container then decodes to null and
            // copyInto leaves it empty.
            Map<String, String> enterSections = buckets.get(entering.name());
            copyInto(inv.getHotbar(), decodeSection(enterSections, "hotbar"));
            copyInto(inv.getStorage(), decodeSection(enterSections, "storage"));
            copyInto(inv.getArmor(), decodeSection(enterSections, "armor"));
            copyInto(inv.getTools(), decodeSection(enterSections, "tools"));
            copyInto(inv.getUtility(), decodeSection(enterSections, "utility"));
            copyInto(inv.getBackpack(), decodeSection(enterSections, "backpack"));
        } catch (Throwable t) {
            // Throwable, not Exception: nothing may propagate to the caller.
            t.printStackTrace();
        }
    }

    private void putSection(Map<String, String> sections, String key, @Nullable ItemContainer container) {
        // A container the inventory lacks is neither stored nor restored.
        if (container == null) return;
        try {
            BsonValue encoded = ItemContainer.CODEC.encode(container);
            // Only document encodings are kept. A section left out here comes back empty on the
            // next swap into this mode.
            if (encoded != null && encoded.isDocument()) sections.put(key, encoded.asDocument().toJson());
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Nullable
    private ItemContainer decodeSection(@Nullable Map<String, String> sections, String key) {
        if (sections == null) return null;
        String json = sections.get(key);
        if (json == null) return null;
        try {
            // A section that fails to parse yields null, which empties that container instead of
            // keeping its items.
            return ItemContainer.CODEC.decode(BsonDocument.parse(json));
        } catch (Exception e) { e.printStackTrace(); return null; }
    }

    /** Clears the live container and copies the decoded contents into it, slot by
     *  slot, up to the smaller of both capacities. */
    private void copyInto(@Nullable ItemContainer live, @Nullable ItemContainer loaded) {
        if (live == null) return;
        try {
            // Cleared first, so a missing or undecodable section ends up empty.
            live.clear();
            if (loaded == null) return;
            // Stored slots beyond the live capacity are dropped, e.g. a stored capacity of 36
            // copied into a live capacity of 27 loses slots 27-35.
            short capacity = (short) Math.min(live.getCapacity(), loaded.getCapacity());
            for (short i = 0; i < capacity; i++) {
                ItemStack stack = loaded.getItemStack(i);
                if (stack != null) live.setItemStackForSlot(i, stack);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private Path bucketFile(String uuid) { return invDir.resolve(uuid + ".json"); }

    private Map<String, Map<String, String>> loadBuckets(String uuid) {
        try {
            Path file = bucketFile(uuid);
            // No file means no mode has been left yet; the first swap creates it.
            if (!Files.exists(file)) return new LinkedHashMap<>();
            Map<String, Map<String, String>> buckets = gson.fromJson(Files.readString(file),
                    new TypeToken<Map<String, Map<String, String>>>() {}.getType());
            return buckets != null ? buckets : new LinkedHashMap<>();
        } catch (Exception e) { e.printStackTrace(); return new LinkedHashMap<>(); }
    }

    private void saveBuckets(String uuid, Map<String, Map<String, String>> buckets) throws Exception {
        writeAtomic(bucketFile(uuid), gson.toJson(buckets));
    }

    /** OP if the player has the wildcard permission; exceptions count as NOT op. */
    boolean isOp(@Nonnull UUID uuid) {
        try {
            return PermissionsModule.get().hasPermission(uuid, "*");
        } catch (Exception e) {
            return false;
        }
    }

    /** The configured world -> mode rules (mutated by /ggamemode set|clear). */
    Map<String, String> worldModes() {
        // Returns the live map, not a copy. Callers that change it must call saveConfig to persist
        // the change.
        return worldModes;
    }

    /**
     * Teleports the player (who runs on `currentWorld`'s thread) to `worldName`, loading
     * the world first if it is not running. They land at a fixed point high above
     * block 0,0 once that chunk is loaded.
     */
    void teleportTo(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                    @Nonnull PlayerRef playerRef, @Nonnull World currentWorld, @Nonnull String worldName) {
        // A world that is already running is entered at once, without a load.
        World dest = Universe.get().getWorld(worldName);
        if (dest != null) {
            tpInto(store, ref, currentWorld, dest);
            return;
        }
        // Only try loading worlds that actually exist on disk.
        if (!Files.exists(Path.of("universe/worlds/" + worldName + "/config.json"))) {
            playerRef.sendMessage(Message.raw("No world named '" + worldName + "' exists on disk."));
            return;
        }
        playerRef.sendMessage(Message.raw("Loading world '" + worldName + "'..."));
        // The callback runs on whichever thread completes the load. tpInto moves back to
        // currentWorld's thread before touching the store.
        Universe.get().loadWorld(worldName).whenComplete((world, err) -> {
            if (err != null || world == null) {
                playerRef.sendMessage(Message.raw("Loading '" + worldName + "' failed - see the server log."));
                return;
            }
            tpInto(store, ref, currentWorld, world);
        });
    }

    /** Transfers the player (executing on `fromWorld`'s thread) into `dest`. */
    private void tpInto(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                        @Nonnull World fromWorld, @Nonnull World dest) {
        // The centre of block 0,0 at height 150.
        Transform transform = new Transform(0.5, 150, 0.5);
        ChunkLoader.getChunkAsync(dest, ChunkUtil.indexChunkFromBlock(0, 0))
                .whenComplete((c, ignored) -> fromWorld.execute(() -> {
                    try {
                        // The player may have gone in the meantime
                        if (!ref.isValid()) return;
                        store.addComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(dest, transform));
                    } catch (Exception e) { e.printStackTrace(); }
                }));
    }
}
