// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package org.bukkit;

public enum DyeColor {
    LIGHT_BLUE
}
