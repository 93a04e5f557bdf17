// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
