// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package com.destroystokyo.paper.entity;

import org.bukkit.Location;

public interface Pathfinder {

    /** The mob walks to the target; here it arrives on the next server tick. */
    boolean moveTo(Location target, double speed);

    void stopPathfinding();
}
