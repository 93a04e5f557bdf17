// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum EntityType {
    PLAYER(Player.class, 1.8),
    CAT(Cat.class, 0.7),
    WOLF(Wolf.class, 0.85),
    FOX(Fox.class, 0.7),
    PARROT(Parrot.class, 0.9),
    AXOLOTL(Axolotl.class, 0.42),
    ARROW(Arrow.class, 0.5);

    private final Class<? extends Entity> entityClass;
    private final double height;

    EntityType(Class<? extends Entity> entityClass, double height) {
        this.entityClass = entityClass;
        this.height = height;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** The entity's height in blocks. */
    public double height() {
        return height;
    }
}
