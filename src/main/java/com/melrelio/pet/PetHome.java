package com.melrelio.pet;

import org.bukkit.Location;
import org.bukkit.World;

/** A pet's home: a box of whole blocks in one world, both corners included. */
public record PetHome(String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    /** The box spanned by two corners, or null if a corner is missing or they lie in two worlds. */
    public static PetHome between(Location first, Location second) {
        if (first == null || second == null || first.getWorld() == null || second.getWorld() == null
                || !first.getWorld().getName().equals(second.getWorld().getName())) {
            return null;
        }
        return new PetHome(first.getWorld().getName(),
                Math.min(first.getBlockX(), second.getBlockX()),
                Math.min(first.getBlockY(), second.getBlockY()),
                Math.min(first.getBlockZ(), second.getBlockZ()),
                Math.max(first.getBlockX(), second.getBlockX()),
                Math.max(first.getBlockY(), second.getBlockY()),
                Math.max(first.getBlockZ(), second.getBlockZ()));
    }

    public int width() {
        return maxX - minX + 1;
    }

    public int length() {
        return maxZ - minZ + 1;
    }

    public int height() {
        return maxY - minY + 1;
    }

    public int area() {
        return width() * length();
    }

    /** How many chunks the box touches. */
    public int chunkSpan() {
        return ((maxX >> 4) - (minX >> 4) + 1) * ((maxZ >> 4) - (minZ >> 4) + 1);
    }

    /** The middle of the floor, or null without a world. */
    public Location center(World world) {
        if (world == null) {
            return null;
        }
        return new Location(world, (minX + maxX + 1) / 2.0, minY, (minZ + maxZ + 1) / 2.0);
    }

    public boolean contains(Location location) {
        return location != null && location.getWorld() != null
                && location.getWorld().getName().equalsIgnoreCase(world)
                && location.getBlockX() >= minX && location.getBlockX() <= maxX
                && location.getBlockY() >= minY && location.getBlockY() <= maxY
                && location.getBlockZ() >= minZ && location.getBlockZ() <= maxZ;
    }

    public String describe() {
        return world + " " + minX + "," + minY + "," + minZ + " to " + maxX + "," + maxY + "," + maxZ
                + " (" + width() + "x" + length() + "x" + height() + ")";
    }
}
