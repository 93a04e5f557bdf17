/*
 * Turns the settings block of a loaded pets.yml into a set of final values, each read once in the
 * constructor, defaulted when absent and held within a range. Most floors apply silently through
 * Math.max, while bond cooldowns go through atLeast, which logs a warning when it raises a value.
 * Home shape limits reach PetHomeRules without clamping.
 */
package com.melrelio.modules.pets.catalogue;

import com.melrelio.pet.PetHomeRules;

import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The tunable behaviour of the pet module, read from {@code pets.yml} once
 * per load.
 */
public final class PetSettings {

    private final long tickIntervalTicks;
    private final boolean spawnStoredPetsOnStartup;
    private final boolean despawnWhenOwnerOffline;
    private final boolean parkInHomeOnQuit;
    private final boolean duplicateCleanupOnChunkLoad;
    private final boolean disableCollision;
    private final boolean reduceAiInHome;
    private final boolean keepHomeChunksLoaded;
    private final double homeActivationDistance;
    private final double spawnSpreadRadius;
    private final double followTeleportDistance;
    private final double followCatchupDistance;
    private final int defaultSlots;
    private final int maxSlotScan;
    private final int renameMaxLength;

    private final PetHomeRules homeRules;
    private final List<String> allowedHomeWorlds;
    private final int maxHomeDistanceFromOwner;
    private final int bondCap;
    private final long interactionBondCooldownMs;
    private final long travelBondCooldownMs;
    private final long renameBondCooldownMs;
    private final long proximityBondCooldownMs;
    private final long homeBondCooldownMs;
    private final long campfireBondCooldownMs;
    private final long memoryCooldownMs;
    private final long particleCooldownMs;
    private final int ambientParticleChancePercent;
    private final int campfireSearchRadius;

    public PetSettings(YamlConfiguration yaml, Logger logger) {
        // Floored at 10, so a configured 5 becomes 10; the default is 40.
        this.tickIntervalTicks = Math.max(10L, yaml.getLong("settings.tick-interval-ticks", 40L));
        this.spawnStoredPetsOnStartup = yaml.getBoolean("settings.spawn-stored-pets-on-startup", false);
        this.despawnWhenOwnerOffline = yaml.getBoolean("settings.despawn-when-owner-offline", true);
        this.parkInHomeOnQuit = yaml.getBoolean("settings.park-in-home-on-quit", true);
        this.duplicateCleanupOnChunkLoad = yaml.getBoolean("settings.duplicate-cleanup-on-chunk-load", true);
        this.disableCollision = yaml.getBoolean("settings.disable-collision", true);
        this.reduceAiInHome = yaml.getBoolean("settings.reduce-ai-in-home", true);
        this.keepHomeChunksLoaded = yaml.getBoolean("settings.keep-home-chunks-loaded", false);
        // Each distance floor stands alone; nothing keeps the teleport distance above the catch-up
        // distance.
        this.homeActivationDistance = Math.max(16.0, yaml.getDouble("settings.home-activation-distance", 48.0));
        this.spawnSpreadRadius = Math.max(0.0, yaml.getDouble("settings.spawn-spread-radius", 1.25));
        this.followTeleportDistance = Math.max(6.0, yaml.getDouble("settings.follow-teleport-distance", 14.0));
        this.followCatchupDistance = Math.max(4.0, yaml.getDouble("settings.follow-catchup-distance", 8.0));
        this.defaultSlots = Math.max(1, yaml.getInt("settings.slots.default", 1));
        // Never below defaultSlots, so default 3 with a scan of 2 gives a scan of 3.
        this.maxSlotScan = Math.max(this.defaultSlots, yaml.getInt("settings.slots.max-permission-scan", 16));
        this.renameMaxLength = Math.max(8, yaml.getInt("settings.rename-max-length", 24));

        // These five limits are passed through as configured, with no floor or cap here.
        this.homeRules = new PetHomeRules(
                yaml.getInt("settings.home.max-width", 32),
                yaml.getInt("settings.home.max-length", 32),
                yaml.getInt("settings.home.max-height", 16),
                yaml.getInt("settings.home.max-chunks", 4),
                yaml.getInt("settings.home.max-area", 256)
        );
        // World names are lower-cased with Locale.ROOT. An absent key gives an empty list, and
        // toList returns an unmodifiable list.
        this.allowedHomeWorlds = yaml.getStringList("settings.home.allowed-worlds").stream()
                .map(world -> world.toLowerCase(Locale.ROOT)).toList();
        // Negative values become 0.
        this.maxHomeDistanceFromOwner = Math.max(0, yaml.getInt("settings.home.max-distance-from-owner", 0));
        // Floored at 20, so 10 becomes 20; the default is 120.
        this.bondCap = Math.max(20, yaml.getInt("settings.bond-cap", 120));

        // The default applies when the key is missing. Interaction set to 5000 is below its 15000
        // floor, so it logs a warning and uses 15000.
        this.interactionBondCooldownMs = atLeast(yaml, "settings.interaction-bond-cooldown-ms", 90000L, 15000L, logger);
        this.travelBondCooldownMs = atLeast(yaml, "settings.travel-bond-cooldown-ms", 300000L, 60000L, logger);
        this.renameBondCooldownMs = atLeast(yaml, "settings.rename-bond-cooldown-ms", 3600000L, 60000L, logger);
        this.proximityBondCooldownMs = atLeast(yaml, "settings.proximity-bond-cooldown-ms", 300000L, 30000L, logger);
        this.homeBondCooldownMs = atLeast(yaml, "settings.home-bond-cooldown-ms", 420000L, 30000L, logger);
        this.campfireBondCooldownMs = atLeast(yaml, "settings.campfire-bond-cooldown-ms", 480000L, 60000L, logger);
        // These two floors apply without a warning, unlike the atLeast cooldowns above.
        this.memoryCooldownMs = Math.max(15000L, yaml.getLong("settings.memory-cooldown-ms", 120000L));
        this.particleCooldownMs = Math.max(2000L, yaml.getLong("settings.particle-cooldown-ms", 12000L));
        // Clamped to 0..100, so 150 becomes 100 and -3 becomes 0.
        this.ambientParticleChancePercent = Math.max(0,
                Math.min(100, yaml.getInt("settings.ambient-particle-chance-percent", 28)));
        // Clamped to 1..8, so 0 becomes 1 and 12 becomes 8.
        this.campfireSearchRadius = Math.max(1,
                Math.min(8, yaml.getInt("settings.campfire-search-radius", 3)));
    }

    /**
     * Negative values also fall below the floor and are replaced. A value equal to the floor is
     * kept without a warning, and there is no upper bound.
     */
    private static long atLeast(YamlConfiguration yaml, String path, long defaultMs, long floorMs, Logger logger) {
        long configured = yaml.getLong(path, defaultMs);
        if (configured < floorMs) {
            logger.warning("pets.yml: '" + path + "' is " + configured + " ms, below the minimum of "
                    + floorMs + " ms — using the minimum instead.");
            return floorMs;
        }
        return configured;
    }

    public long tickIntervalTicks() { return tickIntervalTicks; }
    public boolean spawnStoredPetsOnStartup() { return spawnStoredPetsOnStartup; }
    public boolean despawnWhenOwnerOffline() { return despawnWhenOwnerOffline; }
    public boolean parkInHomeOnQuit() { return parkInHomeOnQuit; }
    public boolean duplicateCleanupOnChunkLoad() { return duplicateCleanupOnChunkLoad; }
    public boolean disableCollision() { return disableCollision; }
    public boolean reduceAiInHome() { return reduceAiInHome; }
    public boolean keepHomeChunksLoaded() { return keepHomeChunksLoaded; }
    public double homeActivationDistance() { return homeActivationDistance; }
    public double spawnSpreadRadius() { return spawnSpreadRadius; }
    public double followTeleportDistance() { return followTeleportDistance; }
    public double followCatchupDistance() { return followCatchupDistance; }
    public int defaultSlots() { return defaultSlots; }
    public int maxSlotScan() { return maxSlotScan; }
    public int renameMaxLength() { return renameMaxLength; }
    public PetHomeRules homeRules() { return homeRules; }
    public List<String> allowedHomeWorlds() { return allowedHomeWorlds; }
    public int maxHomeDistanceFromOwner() { return maxHomeDistanceFromOwner; }
    public int bondCap() { return bondCap; }
    public long interactionBondCooldownMs() { return interactionBondCooldownMs; }
    public long travelBondCooldownMs() { return travelBondCooldownMs; }
    public long renameBondCooldownMs() { return renameBondCooldownMs; }
    public long proximityBondCooldownMs() { return proximityBondCooldownMs; }
    public long homeBondCooldownMs() { return homeBondCooldownMs; }
    public long campfireBondCooldownMs() { return campfireBondCooldownMs; }
    public long memoryCooldownMs() { return memoryCooldownMs; }
    public long particleCooldownMs() { return particleCooldownMs; }
    public int ambientParticleChancePercent() { return ambientParticleChancePercent; }
    public int campfireSearchRadius() { return campfireSearchRadius; }
}
