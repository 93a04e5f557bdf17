// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Campfire;

/** One block position of a world. */
public final class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return world.typeAt(x, y, z);
    }

    public void setType(Material type) {
        world.setTypeAt(x, y, z, type);
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    public boolean isPassable() {
        return !getType().isSolid();
    }

    public boolean isLiquid() {
        return getType() == Material.WATER;
    }

    /** Daylight in open air, dim at night, dark inside solid blocks. */
    public byte getLightLevel() {
        if (getType().isSolid()) {
            return 0;
        }
        long time = world.getTime();
        return (byte) (time < 13000 ? 15 : 4);
    }

    public Biome getBiome() {
        return world.biome();
    }

    /** A campfire is placed lit, as in the game. */
    public BlockData getBlockData() {
        Material type = getType();
        if (type == Material.CAMPFIRE || type == Material.SOUL_CAMPFIRE) {
            return new Campfire() {
                @Override
                public boolean isLit() {
                    return true;
                }

                @Override
                public Material getMaterial() {
                    return type;
                }
            };
        }
        return () -> type;
    }
}
