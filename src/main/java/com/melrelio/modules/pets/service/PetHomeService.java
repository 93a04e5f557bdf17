/*
 * Lets a player mark two block corners, then checks the cuboid between them and stores it as a
 * pet's home. setPos1 and setPos2 snap the player's position to a block and keep it in two
 * in-memory maps keyed by player UUID. saveHome reads both corners and builds a PetHome. It then
 * checks the size rules, the world allowlist and the distance from the owner, in that order, and
 * writes the home to the profile only if every check passes. After a successful save, a particle
 * outline is scheduled for the player.
 */
package com.melrelio.modules.pets.service;

import com.melrelio.config.Messages;
import com.melrelio.modules.pets.catalogue.PetCatalogue;
import com.melrelio.pet.PetHome;
import com.melrelio.pet.PetHomeRules;
import com.melrelio.pet.PetProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Builds a two-corner pet home volume.
 *
 * <p>Corners are captured per player with {@link #setPos1(Player)} and {@link #setPos2(Player)};
 * {@link #saveHome(Player, PetProfile)} validates them and stores the resulting {@link PetHome}.
 */
public final class PetHomeService {

    private final Plugin plugin;
    private final PetCatalogue catalogue;
    private final Messages messages;
    /**
     * Corners stay here until clearSelection removes them, since saveHome does not clear them, so
     * a player can move one corner and save again.
     */
    private final Map<UUID, Location> pos1 = new HashMap<>();
    private final Map<UUID, Location> pos2 = new HashMap<>();

    public PetHomeService(Plugin plugin, PetCatalogue catalogue, Messages messages) {
        this.plugin = plugin;
        this.catalogue = catalogue;
        this.messages = messages;
    }

    public void setPos1(Player player) {
        // Going through the block drops fractions and facing, so the corner is the block's integer
        // origin; standing at 10.7, 64.0, -3.2 gives 10, 64, -4.
        Location loc = player.getLocation().getBlock().getLocation();
        pos1.put(player.getUniqueId(), loc);
        messages.send(player, "pets.home.pos1-set", Map.of("coords", coords(loc)));
    }

    public void setPos2(Player player) {
        Location loc = player.getLocation().getBlock().getLocation();
        pos2.put(player.getUniqueId(), loc);
        messages.send(player, "pets.home.pos2-set", Map.of("coords", coords(loc)));
    }

    public boolean hasPos1(UUID ownerId) {
        return pos1.containsKey(ownerId);
    }

    public boolean hasPos2(UUID ownerId) {
        return pos2.containsKey(ownerId);
    }

    public void clearSelection(UUID ownerId) {
        pos1.remove(ownerId);
        pos2.remove(ownerId);
    }

    public boolean saveHome(Player player, PetProfile profile) {
        // A corner that was never set comes back as null and is passed on as is; any null result
        // from PetHome.between is reported with the world-mismatch message.
        Location first = pos1.get(player.getUniqueId());
        Location second = pos2.get(player.getUniqueId());
        PetHome home = PetHome.between(first, second);
        if (home == null) {
            messages.send(player, "pets.home.world-mismatch");
            return false;
        }
        PetHomeRules rules = this.catalogue.settings().homeRules();
        // Size rules run before the world and distance checks, so an oversized selection in a
        // disallowed world reports the size problem first; results not listed fall through to
        // default and continue.
        switch (rules.check(home)) {
            case TOO_SMALL -> {
                // This message pairs the selection's actual dimensions with the fixed minimum
                // constants, while the other rule messages report only the configured maxima.
                messages.send(player, "pets.home.too-small", Map.of(
                        "width", Integer.toString(home.width()),
                        "length", Integer.toString(home.length()),
                        "height", Integer.toString(home.height()),
                        "min_width", Integer.toString(PetHomeRules.MIN_WIDTH),
                        "min_length", Integer.toString(PetHomeRules.MIN_LENGTH),
                        "min_height", Integer.toString(PetHomeRules.MIN_HEIGHT)));
                return false;
            }
            case TOO_LARGE -> {
                messages.send(player, "pets.home.too-large", Map.of(
                        "width", Integer.toString(rules.maxWidth()),
                        "length", Integer.toString(rules.maxLength()),
                        "height", Integer.toString(rules.maxHeight())));
                return false;
            }
            case AREA_TOO_LARGE -> {
                messages.send(player, "pets.home.area-too-large", Map.of(
                        "area", Integer.toString(rules.maxArea())));
                return false;
            }
            case TOO_MANY_CHUNKS -> {
                messages.send(player, "pets.home.too-many-chunks", Map.of(
                        "chunks", Integer.toString(rules.maxChunks())));
                return false;
            }
            default -> {
            }
        }
        if (!isWorldAllowed(home.world())) {
            messages.send(player, "pets.home.world-not-allowed", Map.of("world", home.world()));
            return false;
        }
        if (!isWithinOwnerDistance(player, home)) {
            messages.send(player, "pets.home.too-far", Map.of(
                    "distance", Integer.toString(this.catalogue.settings().maxHomeDistanceFromOwner())));
            return false;
        }
        // The profile is changed only after every check has passed, so a failed save leaves any
        // previous home untouched.
        profile.setHome(home);
        messages.send(player, "pets.home.saved", Map.of(
                "world", home.world(),
                "width", Integer.toString(home.width()),
                "length", Integer.toString(home.length()),
                "height", Integer.toString(home.height())));
        // Show a brief particle outline of the saved cage.
        showOutline(player, home);
        return true;
    }

    /**
     * An empty list allows every world; otherwise the name is lower-cased with Locale.ROOT before
     * lookup, so it only matches entries stored in lower case.
     */
    private boolean isWorldAllowed(String worldName) {
        List<String> allowed = this.catalogue.settings().allowedHomeWorlds();
        return allowed.isEmpty() || allowed.contains(worldName.toLowerCase(Locale.ROOT));
    }

    private boolean isWithinOwnerDistance(Player player, PetHome home) {
        int maxDistance = this.catalogue.settings().maxHomeDistanceFromOwner();
        // A configured distance of zero or less turns the check off.
        if (maxDistance <= 0) {
            return true;
        }
        Location homeCenter = home.center(player.getWorld());
        // Returns false when the player stands in a different world from the home (names compared
        // ignoring case) or no center can be computed.
        if (homeCenter == null || player.getWorld() == null || !player.getWorld().getName().equalsIgnoreCase(home.world())) {
            return false;
        }
        // Comparing squared values avoids a square root, and the cast to double keeps the product
        // from overflowing int; a limit of 64 compares against 4096.0.
        return homeCenter.distanceSquared(player.getLocation()) <= (double) maxDistance * maxDistance;
    }

    public void showOutline(Player player, PetHome home) {
        // Particles are only drawn for a player in the home's world.
        if (player.getWorld() == null || !player.getWorld().getName().equalsIgnoreCase(home.world())) {
            return;
        }
        // Pulse the outline three times over about two seconds.
        for (long delay : new long[]{1L, 20L, 40L}) {
            // Delays are in server ticks, and each task checks isOnline again because the player
            // may leave before it runs.
            plugin.getServer().getScheduler().runTaskLater(plugin,
                    () -> {
                        if (player.isOnline()) {
                            outlinePulse(player, home);
                        }
                    }, delay);
        }
    }

    private void outlinePulse(Player player, PetHome home) {
        double minX = home.minX();
        double minY = home.minY();
        double minZ = home.minZ();
        // One is added to each maximum because block coordinates mark a block's lower corner; a
        // home with X from 10 to 12 is outlined from 10 to 13, around all three blocks.
        double maxX = home.maxX() + 1;
        double maxY = home.maxY() + 1;
        double maxZ = home.maxZ() + 1;
        // Traverse the cuboid edges and place a happy villager particle at each stop.
        for (double x = minX; x <= maxX; x += 1) {
            for (double y : new double[]{minY, maxY}) {
                particle(player, x, y, minZ);
                particle(player, x, y, maxZ);
            }
        }
        for (double z = minZ; z <= maxZ; z += 1) {
            for (double y : new double[]{minY, maxY}) {
                particle(player, minX, y, z);
                particle(player, maxX, y, z);
            }
        }
        for (double y = minY; y <= maxY; y += 1) {
            particle(player, minX, y, minZ);
            particle(player, minX, y, maxZ);
            particle(player, maxX, y, minZ);
            particle(player, maxX, y, maxZ);
        }
    }

    private void particle(Player player, double x, double y, double z) {
        // Count 1 with zero offsets and zero speed puts one still particle at the exact point,
        // sent through this player only.
        player.spawnParticle(Particle.HAPPY_VILLAGER, x, y, z, 1, 0, 0, 0, 0);
    }

    private String coords(Location loc) {
        return loc.getBlockX() + " " + loc.getBlockY() + " " + loc.getBlockZ();
    }
}
