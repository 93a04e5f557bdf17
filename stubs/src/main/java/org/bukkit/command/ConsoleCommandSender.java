// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
