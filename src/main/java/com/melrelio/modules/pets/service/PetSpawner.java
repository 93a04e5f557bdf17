/*
 * Creates a living entity for a PetProfile and sets it up as a pet. spawn picks the mode, offsets
 * the target, resolves the profile's definition and removes existing copies through
 * PetLifecycleService. It then spawns the entity with a callback that tags it and applies metadata
 * and stance. Afterwards it makes ageable pets adult and non-breeding, gives wolves a collar
 * colour, and records the entity UUID and location on the profile. Display names come from a
 * replaceable provider that returns an empty component by default.
 */
package com.melrelio.modules.pets.service;

import com.melrelio.modules.pets.catalogue.PetCatalogue;
import com.melrelio.pet.PetDefinition;
import com.melrelio.pet.PetMode;
import com.melrelio.pet.PetProfile;
import com.melrelio.pet.PetSupportProfile;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Breedable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sittable;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Wolf;
import org.bukkit.event.entity.CreatureSpawnEvent;

/** Creates tagged, stance-aware entities from a {@link PetDefinition}. */
public final class PetSpawner {

    private final PetKeys keys;
    private final PetCatalogue catalogue;
    private final PetLifecycleService lifecycle;
    /**
     * The setter ignores null, so this field always holds a provider.
     */
    private Function<PetProfile, Component> nameProvider = ignored -> Component.empty();

    public PetSpawner(PetKeys keys, PetCatalogue catalogue, PetLifecycleService lifecycle) {
        this.keys = keys;
        this.catalogue = catalogue;
        this.lifecycle = lifecycle;
    }

    public void setNameProvider(Function<PetProfile, Component> nameProvider) {
        if (nameProvider != null) {
            this.nameProvider = nameProvider;
        }
    }

    public LivingEntity spawn(PetProfile profile, Location target, PetMode stanceMode) {
        if (profile == null) {
            return null;
        }
        // A null stance means the profile's stored mode is used.
        PetMode mode = stanceMode == null ? profile.mode() : stanceMode;
        Location spawn = spread(target, profile, mode);
        // spread returns a null target unchanged, so a missing target ends here with null.
        if (spawn == null || spawn.getWorld() == null) {
            return null;
        }
        PetDefinition definition = this.catalogue.definition(profile.definitionId()).orElse(null);
        if (definition == null) {
            return null;
        }
        Class<?> rawType = definition.entityType().getEntityClass();
        // Entity types with no class or a non-living class are rejected, so the unchecked cast
        // below holds.
        if (rawType == null || !LivingEntity.class.isAssignableFrom(rawType)) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<? extends LivingEntity> type = (Class<? extends LivingEntity>) rawType;
        // Remove every old copy for this profile before spawning a new one.
        this.lifecycle.despawnProfile(profile);
        PetSupportProfile support = definition.supportProfile();
        // The callback runs before the entity enters the world; tagging must come before
        // applyStance, which reads the owner back from the tag.
        LivingEntity living = spawn.getWorld().spawn(spawn, type, entity -> {
            keys.tag(entity, profile.ownerId(), profile.petId());
            // Non-persistent entities are not saved with their chunk, so pets exist only while
            // spawned by this code.
            entity.setPersistent(false);
            applyMeta(entity, profile);
            applyStance(entity, mode, support);
        }, CreatureSpawnEvent.SpawnReason.CUSTOM);
        // A spawn cancelled by another listener can leave a removed entity, which is reported as
        // null.
        if (living == null || !living.isValid()) {
            return null;
        }
        if (living instanceof Ageable ageable) {
            ageable.setAdult();
        }
        if (living instanceof Breedable breedable) {
            breedable.setBreed(false);
        }
        if (living instanceof Wolf wolf) {
            wolf.setCollarColor(DyeColor.LIGHT_BLUE);
        }
        // Recording the UUID lets findEntity take its direct lookup path next time.
        profile.setEntityId(living.getUniqueId().toString());
        profile.updateLocation(living.getLocation());
        return living;
    }

    public void applyMeta(LivingEntity entity, PetProfile profile) {
        this.keys.tag(entity, profile.ownerId(), profile.petId());
        entity.setPersistent(false);
        entity.setRemoveWhenFarAway(false);
        entity.setInvulnerable(true);
        entity.setCanPickupItems(false);
        entity.setCustomNameVisible(true);
        entity.setSilent(true);
        // Collision is only turned off when configured; otherwise it is left as it was.
        if (this.catalogue.settings().disableCollision()) {
            entity.setCollidable(false);
        }
        entity.customName(this.nameProvider.apply(profile));
    }

    /** Applies the stance for the given mode. */
    public void applyStance(LivingEntity entity, PetMode mode, PetSupportProfile support) {
        // The owner comes from the entity's tag; an offline owner leaves the pet tamed but without
        // an owner set.
        Player owner = Bukkit.getPlayer(this.keys.ownerId(entity));
        if (entity instanceof Tameable tameable) {
            tameable.setTamed(true);
            if (owner != null) {
                tameable.setOwner(owner);
            }
        }
        if (entity instanceof Sittable sittable) {
            sittable.setSitting(mode == PetMode.STAY);
        }
        // AI is off in STAY; in CAGE it is also off for lightweight pets when reduceAiInHome is
        // set.
        boolean aiEnabled = mode != PetMode.STAY;
        if (mode == PetMode.CAGE && this.catalogue.settings().reduceAiInHome()
                && support == PetSupportProfile.LIGHTWEIGHT) {
            // Lightweight pets idle at their cage.
            aiEnabled = false;
        }
        entity.setAI(aiEnabled);
        if (entity instanceof Mob mob) {
            // Awareness stays on only in FOLLOW or CAGE with AI enabled, and the target is cleared
            // on every call.
            mob.setAware(aiEnabled && (mode == PetMode.FOLLOW || mode == PetMode.CAGE));
            mob.setTarget(null);
        }
    }

    private Location spread(Location base, PetProfile profile, PetMode mode) {
        if (base == null || base.getWorld() == null) {
            return base;
        }
        double radius = this.catalogue.settings().spawnSpreadRadius();
        // A radius of zero or less spawns at the exact target.
        if (radius <= 0D) {
            return base;
        }
        Location result = base.clone();
        // Caged pets are clamped inside their home volume.
        if (mode == PetMode.CAGE && profile.home() != null) {
            // Adding 0.5 centres on blocks. A home with X from 10 to 12, radius 3 and target x
            // 11.5 gives a random x in [8.5, 14.5), clamped to [10.5, 12.5]. Y is not changed.
            double minX = profile.home().minX() + 0.5;
            double maxX = profile.home().maxX() + 0.5;
            double minZ = profile.home().minZ() + 0.5;
            double maxZ = profile.home().maxZ() + 0.5;
            result.setX(clamp(result.getX() + ThreadLocalRandom.current().nextDouble(-radius, radius), minX, maxX));
            result.setZ(clamp(result.getZ() + ThreadLocalRandom.current().nextDouble(-radius, radius), minZ, maxZ));
            return result;
        }
        // Outside a cage, the offset is a random square of up to the radius in X and Z, unclamped,
        // with Y unchanged.
        result.add(
                ThreadLocalRandom.current().nextDouble(-radius, radius),
                0D,
                ThreadLocalRandom.current().nextDouble(-radius, radius));
        return result;
    }

    public boolean isPet(Entity entity) {
        return this.keys.isPet(entity);
    }

    private static double clamp(double value, double minimum, double maximum) {
        // If minimum exceeds maximum, minimum is returned.
        return Math.max(minimum, Math.min(maximum, value));
    }
}
