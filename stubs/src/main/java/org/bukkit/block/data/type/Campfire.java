// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Campfire extends BlockData {

    boolean isLit();
}
