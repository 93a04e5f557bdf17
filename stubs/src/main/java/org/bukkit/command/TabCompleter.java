// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
