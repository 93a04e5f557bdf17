/*
 * Builds menu items with coloured names and lore. It also turns config names into enum constants
 * through one lenient lookup that ignores case and accepts spaces or hyphens for underscores. Each
 * lookup gives null or the caller's fallback instead of throwing, so a bad name in pets.yml does
 * not stop loading.
 */
package com.melrelio.util;

import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Menu items and the names in pets.yml that stand for materials, particles and entity types. */
public final class Items {

    private Items() {
    }

    public static ItemStack of(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Text.component(name));
        // Each lore line is parsed for & codes separately; an empty list gives an item with no
        // lore.
        meta.lore(lore.stream().map(Text::component).toList());
        item.setItemMeta(meta);
        return item;
    }

    public static Material material(String name, Material fallback) {
        Material material = constant(Material.class, name);
        return material == null ? fallback : material;
    }

    public static Particle particle(String name, Particle fallback) {
        Particle particle = constant(Particle.class, name);
        return particle == null ? fallback : particle;
    }

    /** The living entity type of that name, or null for an unknown or non-living one. */
    public static EntityType livingEntityType(String name) {
        EntityType type = constant(EntityType.class, name);
        Class<?> entityClass = type == null ? null : type.getEntityClass();
        // Types with no entity class, and types such as ARROW whose class is not a LivingEntity,
        // give null.
        return entityClass != null && LivingEntity.class.isAssignableFrom(entityClass) ? type : null;
    }

    private static <E extends Enum<E>> E constant(Class<E> type, String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        try {
            // For example, " golden-carrot " becomes GOLDEN_CARROT. A name matching no constant
            // throws, which is caught below and returned as null.
            return Enum.valueOf(type, name.trim().toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_'));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
