// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package org.bukkit;

/** The blocks and items this plug-in and its pets.yml name; solid ones block movement. */
public enum Material {
    AIR,
    WATER,
    BEDROCK(true),
    DIRT(true),
    GRASS_BLOCK(true),
    CAMPFIRE(true),
    SOUL_CAMPFIRE(true),
    BARREL(true),
    CHEST(true),
    ANVIL(true),
    RED_BED,
    WHITE_BANNER,
    LIGHT_GRAY_BANNER,
    BLUE_ORCHID,
    GREEN_STAINED_GLASS_PANE(true),
    LIGHT_BLUE_STAINED_GLASS_PANE(true),
    LIME_STAINED_GLASS_PANE(true),
    PINK_STAINED_GLASS_PANE(true),
    ORANGE_STAINED_GLASS_PANE(true),
    BLACK_STAINED_GLASS_PANE(true),
    RED_STAINED_GLASS_PANE(true),
    BARRIER(true),
    WRITABLE_BOOK,
    WRITTEN_BOOK,
    NAME_TAG,
    HONEYCOMB,
    CLOCK,
    AMETHYST_SHARD,
    COMPASS,
    LEAD,
    ENDER_PEARL,
    PAPER,
    RABBIT_FOOT,
    LIME_DYE,
    GRAY_DYE,
    GLOW_INK_SAC,
    PINK_DYE,
    SNOWBALL;

    private final boolean solid;

    Material() {
        this(false);
    }

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }
}
