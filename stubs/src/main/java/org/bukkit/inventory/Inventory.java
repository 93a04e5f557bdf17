// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/**
 * A class here; in Bukkit, Inventory is an interface from Bukkit.createInventory.
 */
public final class Inventory {

    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }

    public Component title() {
        return title;
    }
}
