/*
 * Runs the server's main class as a separate JVM process in a fresh temporary folder for each
 * test, types console lines into its standard input and checks the lines it prints and the
 * plugin's JSON files under mods/FenmenexGameMode. The inner Server class owns that process: its
 * constructor blocks until the ready line, send writes lines, next, expect and awaitShow consume
 * one shared queue of output, and close types stop and waits for the exit. A test with two Server
 * blocks in a row reuses the same folder, so the second start reads the files the first one left
 * behind.
 */
package de.fenmenex.gamemode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.HytaleServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts the stand-in server with the plugin in a folder of its own and types console lines. */
class FenmenexGameModeTest {

    /**
     * JUnit gives each test a new empty folder, which becomes the child process's working
     * directory, so every relative path the server writes lands here.
     */
    @TempDir
    Path dir;

    /**
     * A name-based UUID of "alice"; the tests look up her entries in saved-modes.json and in her
     * inventory file by this string, so they pass only if her player carries this same UUID.
     */
    private static final String ALICE = UUID.nameUUIDFromBytes("alice".getBytes(StandardCharsets.UTF_8)).toString();

    @Test
    void firstStartWritesTheTemplateAndOnlyOpsListTheRulesInOrder() throws Exception {
        // try-with-resources makes close type "stop" even when an assertion inside fails.
        try (Server server = new Server()) {
            // No config is written beforehand, so this reads the template; it exists by now
            // because the ready line the constructor waited for is printed after the plugin is
            // enabled.
            JsonObject config = config();
            assertTrue(config.get("_info").getAsString().startsWith("FenmenexGameMode"));
            assertTrue(config.get("separateInventories").getAsBoolean());
            server.send("op bob", "join bob lobby", "join alice lobby");
            // Console lines are handled in order, so once alice shows up in lobby, the op and
            // bob's join before her have also been handled.
            server.awaitShow("alice", "lobby");
            server.send("alice /ggamemode");
            // expect skips lines that do not start with this prefix, such as the earlier "bob is
            // now an OP".
            server.expect("[alice] This is an OP-only command.");
            server.send("bob /ggamemode set arena Creative", "bob /ggamemode");
            // expect skips the set reply; the three next calls then read exact consecutive lines,
            // checking that the two template worlds come first and arena is listed after them.
            server.expect("[bob] Managed worlds (3):");
            assertEquals("[bob]   exampleworld1 -> Creative", server.next());
            assertEquals("[bob]   exampleworld2 -> Adventure", server.next());
            assertEquals("[bob]   arena -> Creative", server.next());
        }
    }

    @Test
    void setAndClearKeepTheConfigCanonicalAndRefuseWhatTheyCannotDo() throws Exception {
        try (Server server = new Server()) {
            server.send("op bob", "join bob lobby", "join alice lobby");
            server.awaitShow("alice", "lobby");
            // Mode names are typed in capitals here, yet the stored value must read "Creative".
            server.send("bob /ggamemode set arena CREATIVE");
            server.expect("[bob] World 'arena' now switches players to Creative on entry.");
            // config() parses the file again on each call, right after the reply is seen.
            assertEquals("Creative", config().getAsJsonObject("worldModes").get("arena").getAsString());
            assertTrue(config().has("_info"));
            server.send("bob /ggamemode set arena Spectator");
            server.expect("[bob] Unknown mode 'Spectator'. Use Adventure or Creative.");
            server.send("alice /ggamemode set town Adventure");
            server.expect("[alice] This is an OP-only command.");
            server.send("bob /ggamemode clear arena");
            server.expect("[bob] World 'arena' is no longer managed.");
            server.send("bob /ggamemode clear arena");
            // A second clear of the same world must report that it was not managed rather than
            // fail.
            server.expect("[bob] World 'arena' was not managed.");
            assertFalse(config().getAsJsonObject("worldModes").has("arena"));
        }
    }

    @Test
    void listedWorldSwitchesNonOpsOnlyAndUnlistedWorldRestoresEvenAfterRestart() throws Exception {
        // Written before the server starts, so the plugin loads arena as a Creative world with
        // separate inventories on.
        writeConfig(true);
        try (Server server = new Server()) {
            server.send("op bob", "join bob lobby", "join alice lobby");
            server.awaitShow("alice", "lobby");
            // Taken before the joins, so the time check below measures from entry to the packet;
            // 2000 ms leaves slack under the 2.5 s it names.
            long entered = System.nanoTime();
            server.send("join alice arena", "join bob arena");
            server.expect("[alice] packet: SetGameMode Creative");
            // Creative is set on the 2.5 s pass, never on entry.
            assertTrue(System.nanoTime() - entered >= TimeUnit.MILLISECONDS.toNanos(2000));
            // alice has already been switched, yet the OP bob's show line in arena must still read
            // Adventure.
            assertTrue(server.awaitShow("bob", "arena").contains("Adventure"), "an OP is left alone");
            // alice's mode from before she entered arena is kept under her UUID.
            assertEquals("Adventure", saved().get(ALICE).getAsString());
        }
        // A new process in the same folder: alice is a fresh player already in Adventure, so this
        // packet comes from the entry the first run saved, which must then be gone.
        try (Server server = new Server()) {
            server.send("join alice lobby");
            server.expect("[alice] packet: SetGameMode Adventure");
            assertFalse(saved().has(ALICE));
        }
    }

    @Test
    void eachModeKeepsItsOwnInventory() throws Exception {
        writeConfig(true);
        try (Server server = new Server()) {
            // With separate inventories on, Creative starts with its own empty inventory; the
            // Sword stays with Adventure.
            assertTrue(aliceTakesASwordIntoTheArena(server).endsWith("Creative; inventory: empty"));
            // The Dirt goes into the Creative inventory before alice returns to a world that is
            // not managed.
            server.send("give alice Dirt 64", "join alice lobby");
            server.expect("[alice] Game mode restored: adventure");
            assertTrue(server.awaitShow("alice", "lobby").endsWith("Adventure; inventory: hotbar 0 Sword x1"));
            server.send("join alice arena");
            server.expect("[alice] packet: SetGameMode Creative");
            assertTrue(server.awaitShow("alice", "arena").endsWith("Creative; inventory: hotbar 0 Dirt x64"));
        }
        // Read after close, when the server has stopped; one file per player UUID, one key per
        // mode name.
        JsonObject buckets = JsonParser.parseString(Files.readString(
                dir.resolve("mods/FenmenexGameMode/inventories/" + ALICE + ".json"))).getAsJsonObject();
        assertTrue(buckets.has("Adventure") && buckets.has("Creative"));
    }

    @Test
    void oneInventoryWhenSeparateInventoriesIsOff() throws Exception {
        writeConfig(false);
        try (Server server = new Server()) {
            // With one inventory, the Sword taken in Adventure is still in hotbar slot 0 in
            // Creative.
            assertTrue(aliceTakesASwordIntoTheArena(server).endsWith("Creative; inventory: hotbar 0 Sword x1"));
        }
    }

    /** alice holds a Sword in Adventure, then enters the Creative world arena; returns her show line there. */
    private String aliceTakesASwordIntoTheArena(Server server) throws InterruptedException {
        server.send("join alice lobby");
        server.awaitShow("alice", "lobby");
        // The Sword is given while she is in lobby and still in Adventure.
        server.send("give alice Sword 1", "join alice arena");
        server.expect("[alice] packet: SetGameMode Creative");
        return server.awaitShow("alice", "arena");
    }

    @Test
    void tpLoadsAWorldFromDiskAndRefusesOneThatDoesNotExist() throws Exception {
        // The world exists only as a folder with a config on disk and is never joined, so tp has
        // to load it.
        Files.createDirectories(dir.resolve("universe/worlds/skyland"));
        Files.writeString(dir.resolve("universe/worlds/skyland/config.json"), "{}");
        try (Server server = new Server()) {
            server.send("op bob", "join bob lobby", "join alice lobby");
            server.awaitShow("alice", "lobby");
            server.send("alice /ggamemode tp skyland");
            server.expect("[alice] This is an OP-only command.");
            server.send("bob /ggamemode tp skyland");
            server.expect("[bob] Loading world 'skyland'...");
            // Waits until both the world name and this position appear in bob's show line.
            server.awaitShow("bob", "skyland at 0.5, 150.0, 0.5");
            server.send("bob /ggamemode tp nowhere");
            server.expect("[bob] No world named 'nowhere' exists on disk.");
        }
    }

    private void writeConfig(boolean separateInventories) throws Exception {
        Files.createDirectories(dir.resolve("mods/FenmenexGameMode"));
        // The boolean concatenates as true or false, giving valid JSON; arena is the only managed
        // world.
        Files.writeString(dir.resolve("mods/FenmenexGameMode/config.json"), "{\"separateInventories\": "
                + separateInventories + ", \"worldModes\": {\"arena\": \"Creative\"}}");
    }

    private JsonObject config() throws Exception { return read("mods/FenmenexGameMode/config.json"); }

    private JsonObject saved() throws Exception { return read("mods/FenmenexGameMode/saved-modes.json"); }

    /**
     * Each read parses the file afresh; a missing file throws, so saved() also requires that
     * saved-modes.json still exists.
     */
    private JsonObject read(String file) throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve(file))).getAsJsonObject();
    }

    /** The stand-in server as the README starts it, in the test's folder. */
    private final class Server implements AutoCloseable {
        private final Process process;
        private final PrintWriter console;
        /**
         * Filled by the reader thread and drained only through next().
         */
        private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        /**
         * Only the lines already consumed, kept to be printed when a wait fails.
         */
        private final List<String> seen = new ArrayList<>();

        Server() throws Exception {
            // The same java binary and class path as the test, starting the server's main class in
            // the test's folder; stderr is merged into stdout so stack traces reach the queue too.
            process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), HytaleServer.class.getName())
                    .directory(dir.toFile()).redirectErrorStream(true).start();
            // Autoflush makes each println reach the process at once.
            console = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
            Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(),
                    StandardCharsets.UTF_8)).lines().forEach(lines::add));
            // Daemon, so a reader still blocked on output cannot keep the test JVM alive.
            reader.setDaemon(true);
            reader.start();
            // A prefix match, so the version and command list after it may change.
            expect("Server ready with FenmenexGameMode");
        }

        /**
         * Only writes; it does not wait for any output.
         */
        void send(String... typed) { for (String line : typed) console.println(line); }

        String next() throws InterruptedException {
            // Waits up to 10 s for each line; fail throws, so no null is ever returned.
            String line = lines.poll(10, TimeUnit.SECONDS);
            if (line == null) fail("The server printed nothing more; it printed:\n" + String.join("\n", seen));
            seen.add(line);
            return line;
        }

        String expect(String... starts) throws InterruptedException {
            // Discards lines until one starts with any of the prefixes; it ends only by returning
            // or by failing after 10 s of silence.
            for (String line = next(); ; line = next()) {
                for (String start : starts) if (line.startsWith(start)) return line;
            }
        }

        /** Types "show" until the player has joined and their line contains the text. */
        String awaitShow(String player, String text) throws InterruptedException {
            // At most 50 tries with 100 ms sleeps, about 5 s in all.
            for (int i = 0; i < 50; i++) {
                send("show " + player);
                // Accepts either a show line or the error printed when show fails, such as before
                // the player has joined.
                String line = expect(player + " in ", "Cannot do 'show " + player);
                if (line.contains(text)) return line;
                Thread.sleep(100);
            }
            // fail's generic return type lets it stand in this String return; it always throws.
            return fail(player + " never showed '" + text + "'");
        }

        @Override
        public void close() throws Exception {
            send("stop");
            // Printed after the plugin is disabled, so whatever it saves then is on disk before
            // files are read after close.
            expect("Server stopped.");
            // The child must exit within 10 s of stopping.
            assertTrue(process.waitFor(10, TimeUnit.SECONDS));
        }
    }
}
