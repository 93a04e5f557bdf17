package com.melrelio.gui;

import com.melrelio.util.Items;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Frames a menu with coloured panes, one colour a row. */
public final class GuiFrame {

    private GuiFrame() {
    }

    /** Fills each still-empty slot of row r with a pane of {@code zones[r]}. */
    public static void fillZones(Inventory inventory, Material[] zones) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack current = inventory.getItem(slot);
            if (current == null || current.getType() == Material.AIR) {
                Material pane = zones[Math.min(slot / 9, zones.length - 1)];
                inventory.setItem(slot, Items.of(pane, " ", List.of()));
            }
        }
    }
}
