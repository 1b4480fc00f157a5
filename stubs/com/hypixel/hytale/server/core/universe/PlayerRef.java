// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A connected player; what is sent to them prints on the console as "[name] ...". */
public class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>();
    private final String username;
    private final UUID uuid;
    private final PacketHandler packetHandler = new PacketHandler();
    private volatile Ref<EntityStore> reference;

    /** The UUID comes from the name, so it stays the same across restarts. */
    public PlayerRef(String username) {
        this.username = username;
        this.uuid = UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8));
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return TYPE; }

    public UUID getUuid() { return uuid; }

    /** The entity in the world the player is in now; null before the first join. */
    public Ref<EntityStore> getReference() { return reference; }

    public void setReference(Ref<EntityStore> reference) { this.reference = reference; }

    public void sendMessage(Message message) { System.out.println("[" + username + "] " + message); }

    public PacketHandler getPacketHandler() { return packetHandler; }

    /** The connection to the player's client. */
    public final class PacketHandler {
        public void writeNoCache(Object packet) { System.out.println("[" + username + "] packet: " + packet); }
    }
}
