// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.protocol;

public enum GameMode {
    Adventure, Creative;

    public static final GameMode[] VALUES = values();
}
