/*
 * Decides which runtime state a pet should be in and moves its entity each tick to match.
 * resolveDesiredState picks the state from whether the owner is online, the profile's mode and
 * whether any player is near the pet's home. tickFollow, tickStay and tickHome then place the
 * entity by teleporting it, by asking a mob's pathfinder to move it, or by setting its velocity
 * directly. Walking pets have their target points snapped onto a standable block first, so they
 * are not put inside terrain or left in the air. Two maps persist across ticks: one throttles home
 * wander steps per pet, the other throttles path recomputation per entity.
 */
package com.melrelio.modules.pets.service;

import com.melrelio.pet.PetHome;
import com.melrelio.pet.PetProfile;
import com.melrelio.pet.PetRuntimeState;
import com.melrelio.pet.PetSupportProfile;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Moves pet entities each tick for follow, stay and home modes. The wander cooldown is keyed by
 * pet id and the path throttle by entity id.
 */
public final class PetBehaviorService {
    /**
     * Epoch millis at which each pet may next take a wander step inside its home. It is read and
     * overwritten only by maybeWander.
     */
    private final Map<String, Long> nextHomeWanderAt = new HashMap<>();
    /**
     * Epoch millis before which pathTo issues no new pathfinder move for that entity, so moveTo
     * runs at most once per 350 ms per entity.
     */
    private final Map<UUID, Long> nextPathUpdateAt = new HashMap<>();

    /**
     * When the owner is online or no home is set, the profile's mode decides the state. Otherwise
     * a pet with a home counts as caged whatever its mode, and is active only if a player is near
     * the home. A null profile yields DESPAWNED_OFFLINE.
     */
    public PetRuntimeState resolveDesiredState(PetProfile profile, Player owner, boolean despawnWhenOwnerOffline, double homeActivationDistance) {
        if (profile == null) {
            return PetRuntimeState.DESPAWNED_OFFLINE;
        }

        boolean ownerOnline = owner != null && owner.isOnline();
        if (ownerOnline || profile.home() == null) {
            return switch (profile.mode()) {
                // With the owner offline, FOLLOW either despawns or waits to respawn, depending on
                // despawnWhenOwnerOffline.
                case FOLLOW -> ownerOnline
                        ? PetRuntimeState.FOLLOWING
                        : (despawnWhenOwnerOffline ? PetRuntimeState.DESPAWNED_OFFLINE : PetRuntimeState.PENDING_RESPAWN);
                case STAY -> ownerOnline
                        ? PetRuntimeState.STAYING
                        : (despawnWhenOwnerOffline ? PetRuntimeState.DESPAWNED_OFFLINE : PetRuntimeState.STAYING);
                // With the owner offline, this branch is reached only when home is null, so
                // hasNearbyViewer returns false and the result is CAGED_DORMANT.
                case CAGE -> ownerOnline
                        ? PetRuntimeState.CAGED_ACTIVE
                        : (hasNearbyViewer(profile, homeActivationDistance) ? PetRuntimeState.CAGED_ACTIVE : PetRuntimeState.CAGED_DORMANT);
            };
        }

        // Owner offline with a home set: the home overrides FOLLOW and STAY, and the pet is active
        // only while some player is within homeActivationDistance of the home center.
        return hasNearbyViewer(profile, homeActivationDistance) ? PetRuntimeState.CAGED_ACTIVE : PetRuntimeState.CAGED_DORMANT;
    }

    //True when any player in the home's world is within the radius of the home center.
    public boolean hasNearbyViewer(PetProfile profile, double radius) {
        if (profile == null || profile.home() == null) {
            return false;
        }
        // The home's world is looked up through Bukkit; a world that is not found counts as no
        // viewer.
        World world = Bukkit.getWorld(profile.home().world());
        if (world == null) {
            return false;
        }
        Location center = profile.home().center(world);
        if (center == null) {
            return false;
        }
        // Squared distances avoid a square root. Radius 8 gives 64, so a player at dx 6, dz 5, dy
        // 0 (61) counts as near. Only players in the home's world are checked, because Bukkit's
        // distanceSquared throws across worlds.
        double radiusSq = radius * radius;
        for (Player player : world.getPlayers()) {
            if (player.getLocation().distanceSquared(center) <= radiusSq) {
                return true;
            }
        }
        return false;
    }

    /**
     * Steps run in order: a cross-world teleport, then a teleport if the pet is too far away, then
     * a stop if it is close enough, then pathfinding, and finally direct steering.
     */
    public void tickFollow(Player owner, LivingEntity entity, PetSupportProfile supportProfile, double followTeleportDistance, double followCatchupDistance) {
        if (owner == null || !owner.isOnline() || entity == null || !entity.isValid()) {
            return;
        }

        PetSupportProfile support = supportProfile == null ? PetSupportProfile.GROUND : supportProfile;
        Location desired = behindLocation(owner, entity, support);
        if (desired == null || desired.getWorld() == null) {
            return;
        }
        // This world check must come before any distanceSquared call, which throws when the two
        // locations are in different worlds.
        if (!owner.getWorld().getUID().equals(entity.getWorld().getUID())) {
            entity.teleport(desired);
            return;
        }

        double distanceToTargetSq = entity.getLocation().distanceSquared(desired);
        double distanceToOwnerSq = owner.getLocation().distanceSquared(entity.getLocation());
        // A followTeleportDistance of 16 gives 256; a pet 17 blocks from its owner (289) is
        // teleported rather than walked.
        if (distanceToOwnerSq >= (followTeleportDistance * followTeleportDistance)) {
            entity.teleport(desired);
            return;
        }

        // The pet is already within the stop radius of its follow point: it brakes and cancels its
        // path, so it does not keep pushing toward the point.
        if (distanceToTargetSq <= stopDistanceSquared(support)) {
            slowToStop(entity, support);
            stopPathfinding(entity);
            return;
        }

        // An aquatic pet standing outside liquid is routed through the pathfinder like a walker
        // instead of using the swim steering.
        boolean aquaticOnLand = support == PetSupportProfile.AQUATIC && !entity.getLocation().getBlock().isLiquid();
        if (usesGroundMovement(support) || aquaticOnLand) {
            // pathTo returns false for non-Mob entities or when moveTo fails, which falls through
            // to steering. While throttled it returns true, so steering does not override an
            // active path.
            if (pathTo(entity, desired, distanceToOwnerSq, followCatchupDistance)) {
                return;
            }
        }

        steerToward(entity, desired, support, distanceToOwnerSq, followCatchupDistance);
    }

    /**
     * Targets a point 1.9 blocks behind the owner's horizontal facing, shifted sideways by a fixed
     * per-entity offset.
     */
    private Location behindLocation(Player owner, LivingEntity entity, PetSupportProfile supportProfile) {
        Location base = owner.getLocation().clone();
        Vector direction = base.getDirection();
        direction.setY(0);
        // Looking straight up or down leaves almost no horizontal direction, so +Z is used instead
        // of normalizing a near-zero vector.
        if (direction.lengthSquared() <= 0.0001) {
            direction.setX(0).setZ(1);
        } else {
            direction.normalize();
        }

        // The facing is rotated 90 degrees in the XZ plane: a direction of (0,0,1) gives a side
        // vector of (-1,0,0).
        Vector side = new Vector(-direction.getZ(), 0, direction.getX());
        double sideOffset = stableSideOffset(entity.getUniqueId());
        base.subtract(direction.multiply(1.9)).add(side.multiply(sideOffset));

        // Flyers hover half a block above the owner's feet and skip the ground snap.
        if (supportProfile == PetSupportProfile.FLYING) {
            base.setY(owner.getLocation().getY() + 0.5);
            return base;
        }
        return snapToGround(base, entity.getLocation());
    }

    /**
     * floorMod keeps negative hash codes in buckets 0 to 6, so the offset runs from -0.48 to +0.48
     * in steps of 0.16. Bucket 5, for example, gives 0.32. Each entity keeps its own offset, which
     * spreads several pets apart.
     */
    private double stableSideOffset(UUID entityId) {
        int bucket = Math.floorMod(entityId.hashCode(), 7);
        return (bucket - 3) * 0.16;
    }

    public void tickStay(PetProfile profile, LivingEntity entity, PetSupportProfile supportProfile) {
        if (profile == null || entity == null || !entity.isValid()) {
            return;
        }
        PetSupportProfile support = supportProfile == null ? PetSupportProfile.GROUND : supportProfile;
        // The anchor is built from the profile's stored coordinates, placed in the entity's
        // current world.
        Location anchor = new Location(entity.getWorld(), profile.x(), profile.y(), profile.z(), profile.yaw(), profile.pitch());
        if (usesGroundMovement(support)) {
            Location grounded = snapToGround(anchor, entity.getLocation());
            if (grounded != null) {
                anchor = grounded;
                // The snapped anchor is stored back into the profile, so later ticks start from
                // the grounded position.
                profile.updateLocation(anchor);
            }
        }
        // These are squared tolerances: 2.25 is 1.5 blocks for walkers and 4.0 is 2 blocks for
        // flyers.
        double tolerance = support == PetSupportProfile.FLYING ? 4.0 : 2.25;
        if (entity.getLocation().distanceSquared(anchor) > tolerance) {
            entity.teleport(anchor);
        } else {
            slowToStop(entity, support);
            stopPathfinding(entity);
        }
    }

    public void tickHome(PetProfile profile, LivingEntity entity, PetSupportProfile supportProfile) {
        if (profile == null || entity == null || !entity.isValid()) {
            return;
        }
        if (profile.home() == null) {
            tickStay(profile, entity, supportProfile);
            return;
        }

        PetSupportProfile support = supportProfile == null ? PetSupportProfile.GROUND : supportProfile;
        PetHome home = profile.home();
        // A pet outside its home bounds is teleported to the center; if no center is found, it
        // stays put for this tick.
        if (!home.contains(entity.getLocation())) {
            Location returnTo = home.center(Bukkit.getWorld(home.world()));
            if (returnTo != null) {
                entity.teleport(usesGroundMovement(support) ? snapToGround(returnTo, entity.getLocation()) : returnTo);
            }
            return;
        }

        maybeWander(profile, entity, support, home);
    }

    private void maybeWander(PetProfile profile, LivingEntity entity, PetSupportProfile support, PetHome home) {
        long now = System.currentTimeMillis();
        long nextAt = nextHomeWanderAt.getOrDefault(profile.petId(), 0L);
        if (nextAt > now) {
            return;
        }
        // The cooldown is set before the move is tried, so a step that is skipped still waits the
        // full interval.
        nextHomeWanderAt.put(profile.petId(), now + wanderInterval(profile));
        Location current = entity.getLocation();
        boolean allowVertical = support == PetSupportProfile.FLYING || support == PetSupportProfile.AQUATIC;
        double offsetRadius = switch (support) {
            case FLYING -> 1.2;
            case AQUATIC -> 0.75;
            case LIGHTWEIGHT -> 0.9;
            default -> 1.35;
        };
        // Walkers get no vertical randomness and are snapped to the ground afterwards. Flyers and
        // swimmers may drift up to ±0.7 in Y.
        Location next = offset(home, current, offsetRadius, allowVertical ? 0.7 : 0.0, allowVertical);
        if (next == null) {
            return;
        }
        if (!allowVertical) {
            next = snapToGround(next, current);
        }
        if (next == null) {
            return;
        }
        // 0.09 is 0.3 blocks squared; steps smaller than that are not worth a teleport.
        if (next.distanceSquared(current) >= 0.09) {
            entity.teleport(next);
        }
    }

    /**
     * A personality's base delay plus up to 2.5 s of jitter: playful gives 3.5 to 6 s. An unknown
     * or null personality gives 8 to 10.5 s.
     */
    private long wanderInterval(PetProfile profile) {
        long base = switch (normalize(profile.personalityId())) {
            case "playful" -> 3_500L;
            case "loyal" -> 5_500L;
            case "watchful" -> 6_500L;
            case "curious" -> 4_500L;
            default -> 8_000L;
        };
        long jitter = ThreadLocalRandom.current().nextLong(0L, 2_500L);
        return base + jitter;
    }

    /**
     * The random step is clamped to the home box, using block centers on X and Z. For example,
     * with X at 10.2, a step of +1.0 and maxX 10, the result is clamped to 10.5. Yaw and pitch are
     * kept.
     */
    private Location offset(PetHome home, Location current, double radius, double allowedVertical, boolean vertical) {
        double minX = home.minX() + 0.5;
        double maxX = home.maxX() + 0.5;
        double minZ = home.minZ() + 0.5;
        double maxZ = home.maxZ() + 0.5;
        double minY = home.minY() + 0.05;
        double maxY = home.maxY() + 0.85;

        double x = clamp(current.getX() + ThreadLocalRandom.current().nextDouble(-radius, radius), minX, maxX);
        double z = clamp(current.getZ() + ThreadLocalRandom.current().nextDouble(-radius, radius), minZ, maxZ);
        double y = clamp(current.getY(), minY, maxY);
        if (vertical && allowedVertical > 0.0) {
            y = clamp(y + ThreadLocalRandom.current().nextDouble(-allowedVertical, allowedVertical), minY, maxY);
        }
        return new Location(current.getWorld(), x, y, z, current.getYaw(), current.getPitch());
    }

    private boolean pathTo(LivingEntity entity, Location target, double distanceToOwnerSq, double catchupDistance) {
        if (!(entity instanceof Mob mob)) {
            return false;
        }
        long now = System.currentTimeMillis();
        long nextAt = nextPathUpdateAt.getOrDefault(entity.getUniqueId(), 0L);
        if (nextAt > now) {
            return true;
        }
        // The throttle is set before moveTo, so even a failed route blocks pathfinder retries for
        // 350 ms.
        nextPathUpdateAt.put(entity.getUniqueId(), now + 350L);
        // The pathfinder speed rises to 1.45 once the owner is beyond the catch-up distance.
        double speed = distanceToOwnerSq >= (catchupDistance * catchupDistance) ? 1.45 : 1.1;
        return mob.getPathfinder().moveTo(target, speed);
    }

    private void stopPathfinding(LivingEntity entity) {
        if (entity instanceof Mob mob) {
            mob.getPathfinder().stopPathfinding();
        }
    }

    private void steerToward(LivingEntity entity, Location target, PetSupportProfile support, double distanceToOwnerSq, double catchupDistance) {
        Vector delta = target.toVector().subtract(entity.getLocation().toVector());
        if (delta.lengthSquared() <= 0.0001) {
            slowToStop(entity, support);
            return;
        }

        boolean catchingUp = distanceToOwnerSq >= (catchupDistance * catchupDistance);
        // Flyers and submerged aquatic pets get a full 3D velocity, with the vertical part clamped
        // to ±0.30.
        if (support == PetSupportProfile.FLYING || (support == PetSupportProfile.AQUATIC && entity.getLocation().getBlock().isLiquid())) {
            Vector direction = delta.clone().normalize();
            double speed = catchingUp ? 0.40 : 0.28;
            entity.setVelocity(new Vector(direction.getX() * speed, clamp(direction.getY() * speed, -0.30, 0.30), direction.getZ() * speed));
            return;
        }

        // Walkers steer only horizontally and keep their current vertical velocity, so gravity
        // still applies.
        Vector horizontal = delta.clone().setY(0);
        if (horizontal.lengthSquared() <= 0.0001) {
            slowToStop(entity, support);
            return;
        }
        horizontal.normalize();
        double speed = catchingUp ? 0.34 : 0.24;
        double currentY = entity.getVelocity().getY();
        // A target more than 0.65 above a grounded pet triggers a 0.26 upward hop to climb a step.
        if (delta.getY() > 0.65 && entity.isOnGround()) {
            currentY = 0.26;
        }
        entity.setVelocity(new Vector(horizontal.getX() * speed, currentY, horizontal.getZ() * speed));
    }

    /**
     * Keeps 35% of horizontal speed per call, so repeated ticks decay quickly: 0.3, then 0.105,
     * then about 0.037. Vertical speed is damped only for flyers, so walkers still fall normally.
     */
    private void slowToStop(LivingEntity entity, PetSupportProfile support) {
        Vector velocity = entity.getVelocity();
        double y = support == PetSupportProfile.FLYING ? velocity.getY() * 0.60 : velocity.getY();
        entity.setVelocity(new Vector(velocity.getX() * 0.35, y, velocity.getZ() * 0.35));
    }

    /**
     * Returns squared radii: 1.0 is 1 block and 1.44 is 1.2 blocks.
     */
    private double stopDistanceSquared(PetSupportProfile support) {
        return switch (support) {
            case FLYING, AQUATIC -> 1.0;
            default -> 1.44;
        };
    }

    private boolean usesGroundMovement(PetSupportProfile support) {
        return switch (support) {
            case GROUND, SPECIAL, LIGHTWEIGHT -> true;
            default -> false;
        };
    }

    /**
     * Scans from the start Y (raised by up to 3 while it is inside a block) to 8 below it and
     * returns the first standable block, centred.
     * Missing location or world returns a copy of the fallback. No standable spot returns desired
     * unchanged.
     */
    private Location snapToGround(Location desired, Location fallback) {
        if (desired == null || desired.getWorld() == null) {
            return fallback == null ? desired : fallback.clone();
        }
        World world = desired.getWorld();
        int x = desired.getBlockX();
        int z = desired.getBlockZ();
        // Clamping keeps the start inside the world's height range before any blocks are read.
        int startY = clamp((int) Math.floor(desired.getY()), world.getMinHeight() + 1, world.getMaxHeight() - 2);
        // The scan starts no higher than the first clear block, so a ceiling is never climbed.
        int topY = startY;
        while (topY < startY + 3 && !isClear(world.getBlockAt(x, topY, z))) {
            topY++;
        }
        // Walks down from topY to 8 below the start, returning the highest standable spot it
        // finds.
        for (int y = topY; y >= startY - 8; y--) {
            if (isStandable(world, x, y, z)) {
                return new Location(world, x + 0.5, y, z + 0.5, desired.getYaw(), desired.getPitch());
            }
        }
        return desired;
    }

    /**
     * The feet and head blocks must be clear, and the ground must be solid and not passable. feetY
     * must lie strictly inside the world's height range so that the ground and head blocks exist.
     */
    private boolean isStandable(World world, int x, int feetY, int z) {
        if (feetY <= world.getMinHeight() || feetY >= world.getMaxHeight() - 1) {
            return false;
        }
        Block feet = world.getBlockAt(x, feetY, z);
        Block head = world.getBlockAt(x, feetY + 1, z);
        Block ground = world.getBlockAt(x, feetY - 1, z);
        return isClear(feet) && isClear(head) && ground.getType().isSolid() && !ground.isPassable();
    }

    private boolean isClear(Block block) {
        // Either test is enough: a passable block or a non-solid material both count as clear.
        return block.isPassable() || !block.getType().isSolid();
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String normalize(String value) {
        // A null personality becomes an empty string, which falls to the default wander interval.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
