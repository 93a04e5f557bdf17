// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package org.bukkit.entity;

public interface LivingEntity extends Entity {

    boolean hasAI();

    void setAI(boolean ai);

    void setRemoveWhenFarAway(boolean remove);

    void setCanPickupItems(boolean pickup);

    void setCollidable(boolean collidable);
}
