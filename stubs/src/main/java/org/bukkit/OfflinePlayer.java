// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();

    boolean isOnline();

    /** The online player, or null while offline. */
    Player getPlayer();
}
