// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    String getName();

    void sendMessage(String message);

    boolean hasPermission(String node);
}
