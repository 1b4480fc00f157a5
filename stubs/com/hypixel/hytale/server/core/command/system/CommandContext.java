// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;

/** One run of a command: who typed it and the words after the command's name. */
public class CommandContext {
    private final PlayerRef sender;
    private final List<String> input;

    public CommandContext(PlayerRef sender, List<String> input) {
        this.sender = sender;
        this.input = input;
    }

    public List<String> getInput() { return input; }

    public void sendMessage(Message message) { sender.sendMessage(message); }
}
