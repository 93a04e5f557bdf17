// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;

public interface Mob extends LivingEntity {

    void setAware(boolean aware);

    void setTarget(LivingEntity target);

    Pathfinder getPathfinder();
}
