// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/**
 * Only a few of Paper's Entity methods are declared here, so code built against this stub can call
 * no others.
 */
public interface Entity {

    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    void remove();

    boolean isValid();

    boolean isDead();

    PersistentDataContainer getPersistentDataContainer();

    void setPersistent(boolean persistent);

    void setInvulnerable(boolean invulnerable);

    void setSilent(boolean silent);

    void setCustomNameVisible(boolean visible);

    Component customName();

    void customName(Component name);

    Vector getVelocity();

    void setVelocity(Vector velocity);

    boolean isOnGround();

    double getHeight();
}
