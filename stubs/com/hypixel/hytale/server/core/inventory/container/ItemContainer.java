// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.Map;

import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.BsonValue;

/** A fixed number of item slots, each empty (null) or holding one stack. */
public class ItemContainer {
    /** As BSON: {"Capacity": n, "Items": {"<slot>": {"Id": ..., "Quantity": ...}}}, empty slots left out. */
    public static final Codec CODEC = new Codec();
    private final ItemStack[] slots;

    public ItemContainer(short capacity) { slots = new ItemStack[capacity]; }

    public short getCapacity() { return (short) slots.length; }

    public ItemStack getItemStack(short slot) { return slots[slot]; }

    public void setItemStackForSlot(short slot, ItemStack stack) { slots[slot] = stack; }

    public void clear() { java.util.Arrays.fill(slots, null); }

    public static final class Codec {
        public BsonValue encode(ItemContainer container) {
            BsonDocument items = new BsonDocument();
            for (short i = 0; i < container.getCapacity(); i++) {
                ItemStack stack = container.getItemStack(i);
                if (stack != null) items.put(String.valueOf(i), new BsonDocument("Id", new BsonString(stack.getItemId()))
                        .append("Quantity", new BsonInt32(stack.getQuantity())));
            }
            return new BsonDocument("Capacity", new BsonInt32(container.getCapacity())).append("Items", items);
        }

        public ItemContainer decode(BsonValue value) {
            BsonDocument document = value.asDocument();
            ItemContainer container = new ItemContainer((short) document.getInt32("Capacity").getValue());
            for (Map.Entry<String, BsonValue> slot : document.getDocument("Items").entrySet()) {
                BsonDocument stack = slot.getValue().asDocument();
                container.setItemStackForSlot(Short.parseShort(slot.getKey()),
                        new ItemStack(stack.getString("Id").getValue(), stack.getInt32("Quantity").getValue()));
            }
            return container;
        }
    }
}
