// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package org.bukkit.entity;

public interface Sittable {

    boolean isSitting();

    void setSitting(boolean sitting);
}
