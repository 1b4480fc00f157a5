// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

/** How a typed word becomes an argument's value. */
public final class ArgTypes {
    public static final Function<String, String> STRING = word -> word;

    private ArgTypes() { }
}
