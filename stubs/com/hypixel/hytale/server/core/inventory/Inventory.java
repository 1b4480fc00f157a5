// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

/** A player's six item containers, each of a fixed capacity. */
public class Inventory {
    private final ItemContainer hotbar = new ItemContainer((short) 9);
    private final ItemContainer storage = new ItemContainer((short) 36);
    private final ItemContainer armor = new ItemContainer((short) 4);
    private final ItemContainer tools = new ItemContainer((short) 4);
    private final ItemContainer utility = new ItemContainer((short) 4);
    private final ItemContainer backpack = new ItemContainer((short) 9);

    public ItemContainer getHotbar() { return hotbar; }

    public ItemContainer getStorage() { return storage; }

    public ItemContainer getArmor() { return armor; }

    public ItemContainer getTools() { return tools; }

    public ItemContainer getUtility() { return utility; }

    public ItemContainer getBackpack() { return backpack; }
}
