// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package org.bukkit.entity;

public interface Tameable extends Animals {

    void setTamed(boolean tamed);

    void setOwner(Player owner);
}
