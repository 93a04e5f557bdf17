// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package org.bukkit.entity;

import org.bukkit.DyeColor;

public interface Wolf extends Tameable, Sittable {

    void setCollarColor(DyeColor color);
}
