// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.function.Function;

/** The argument at a fixed place among a command's words. */
public class RequiredArg<T> {
    private final String name;
    private final int index;
    private final Function<String, T> type;

    public RequiredArg(String name, int index, Function<String, T> type) {
        this.name = name;
        this.index = index;
        this.type = type;
    }

    public String getName() { return name; }

    public T get(CommandContext context) { return type.apply(context.getInput().get(index)); }
}
