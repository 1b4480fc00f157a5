// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.protocol.packets.player;

import com.hypixel.hytale.protocol.GameMode;

/** The packet that tells a player's client its game mode. */
public class SetGameMode {
    private final GameMode gameMode;

    public SetGameMode(GameMode gameMode) { this.gameMode = gameMode; }

    @Override
    public String toString() { return "SetGameMode " + gameMode; }
}
