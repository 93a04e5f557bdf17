/*
 * Each menu is the holder of its own inventory, which is how MenuListener knows a click belongs to
 * it. Each slot keeps at most one action, stored in a map keyed by slot number.
 */
package com.melrelio.gui;

import com.melrelio.util.Text;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** A chest menu whose slots may carry a click action; {@link MenuListener} runs them. */
public abstract class Menu implements InventoryHolder {

    private final Inventory inventory;
    private final Map<Integer, Consumer<InventoryClickEvent>> actions = new HashMap<>();

    protected Menu(String title, int rows) {
        // Rows times nine gives the chest size; for example, 3 rows make 27 slots.
        this.inventory = Bukkit.createInventory(this, rows * 9, Text.component(title));
    }

    public void set(int slot, ItemStack item) {
        inventory.setItem(slot, item);
        // Dropping the old action stops an item placed without one from running what the slot did
        // before.
        actions.remove(slot);
    }

    public void set(int slot, ItemStack item, Consumer<InventoryClickEvent> action) {
        inventory.setItem(slot, item);
        actions.put(slot, action);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void open(Player player) {
        player.openInventory(inventory);
    }

    void click(InventoryClickEvent event) {
        // Raw slots number the menu first, so a click in the player's own inventory below gets a
        // higher number and finds no action.
        Consumer<InventoryClickEvent> action = actions.get(event.getRawSlot());
        if (action != null) {
            action.accept(event);
        }
    }
}
