/*
 * Ties tagged entities back to PetStore profiles by owner UUID plus a normalized pet id, where a
 * blank id on either side matches anything. findEntity tries the entity UUID remembered on the
 * profile first, then scans and writes back what it finds; the removal methods reset or clear that
 * remembered UUID. sweep and reconcileChunk keep at most one entity per owner and pet. They remove
 * entities with no matching profile, and uncaged pets whose owner is offline. Every lookup walks
 * the entity lists of Bukkit.getWorlds(), so cost grows with loaded entities.
 */
package com.melrelio.modules.pets.service;

import com.melrelio.modules.pets.PetStore;
import com.melrelio.pet.PetProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

/** Finds, removes and counts tagged pet entities across all loaded worlds. */
public final class PetLifecycleService {

    private final PetKeys keys;
    private final PetStore store;

    public PetLifecycleService(PetKeys keys, PetStore store) {
        this.keys = keys;
        this.store = store;
    }

    public boolean isPet(Entity entity) {
        return keys.isPet(entity);
    }

    public UUID ownerId(Entity entity) {
        return keys.ownerId(entity);
    }

    public String petId(Entity entity) {
        return keys.petId(entity);
    }

    public LivingEntity findEntity(PetProfile profile) {
        if (profile == null) {
            return null;
        }
        String wantedPetId = normalize(profile.petId());
        // isBlank is called directly, so profile.entityId() must not be null; a stored UUID allows
        // a direct lookup before any world scan.
        if (!profile.entityId().isBlank()) {
            try {
                Entity candidate = Bukkit.getEntity(UUID.fromString(profile.entityId()));
                if (usable(candidate, profile.ownerId(), wantedPetId)) {
                    return (LivingEntity) candidate;
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        for (Entity candidate : ownedEntities(profile.ownerId())) {
            if (usable(candidate, profile.ownerId(), wantedPetId)) {
                // The found UUID is saved so the next call takes the direct lookup.
                profile.setEntityId(candidate.getUniqueId().toString());
                return (LivingEntity) candidate;
            }
        }
        return null;
    }

    private boolean usable(Entity entity, UUID ownerId, String petId) {
        // Requires a non-null owner. Pet ids match when either side is blank, so a profile "fox"
        // accepts an entity tagged "fox" or one with no pet id, but not "cat".
        return entity instanceof LivingEntity living
                && living.isValid()
                && !living.isDead()
                && ownerId.equals(keys.ownerId(entity))
                && (petId.isBlank() || keys.petId(entity).isBlank() || petId.equals(keys.petId(entity)));
    }

    /**
     * Returns every owner-tagged entity, including invalid or dead ones; a null owner gives an
     * empty list.
     */
    public List<Entity> ownedEntities(UUID ownerId) {
        List<Entity> found = new ArrayList<>();
        if (ownerId == null) {
            return found;
        }
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (ownerId.equals(keys.ownerId(entity))) {
                    found.add(entity);
                }
            }
        }
        return found;
    }

    public List<Entity> profileEntities(PetProfile profile) {
        List<Entity> found = new ArrayList<>();
        if (profile == null) {
            return found;
        }
        String wantedPetId = normalize(profile.petId());
        for (Entity entity : ownedEntities(profile.ownerId())) {
            if (usable(entity, profile.ownerId(), wantedPetId)) {
                found.add(entity);
            }
        }
        return found;
    }

    /** Removes all duplicate copies of a profile while preserving the supplied keeper entity id, if any. */
    public int removeDuplicates(PetProfile profile, UUID keepEntityId) {
        if (profile == null) {
            return 0;
        }
        int removed = 0;
        // profileEntities already drops invalid or dead entities; the keeper, when given, is
        // skipped.
        for (Entity entity : profileEntities(profile)) {
            if (keepEntityId != null && keepEntityId.equals(entity.getUniqueId())) {
                continue;
            }
            if (entity.isValid()) {
                entity.remove();
                removed++;
            }
        }
        // The profile's entity id is set to the keeper or cleared, even if the keeper was not
        // among the entities found.
        profile.setEntityId(keepEntityId == null ? "" : keepEntityId.toString());
        return removed;
    }

    /**
     * Passing no keeper removes every matching copy.
     */
    public int despawnProfile(PetProfile profile) {
        return removeDuplicates(profile, null);
    }

    public int despawnOwner(UUID ownerId) {
        int removed = 0;
        for (Entity entity : ownedEntities(ownerId)) {
            if (entity.isValid()) {
                entity.remove();
                removed++;
            }
        }
        // Entity ids are cleared on all of the owner's stored profiles, including ones whose
        // entities were not loaded.
        for (PetProfile profile : this.store.all(ownerId)) {
            profile.setEntityId("");
        }
        return removed;
    }

    public int sweep() {
        int removed = 0;
        // One map is shared across all worlds, so the first entity met for a profile is kept and
        // copies in later worlds are removed.
        Map<String, Entity> kept = new LinkedHashMap<>();
        for (World world : Bukkit.getWorlds()) {
            // A copy of the entity list is walked, so removals inside do not change the list being
            // iterated.
            removed += sweepEntities(new ArrayList<>(world.getEntities()), kept);
        }
        return removed;
    }

    public int reconcileChunk(Chunk chunk) {
        if (chunk == null || !chunk.isLoaded()) {
            return 0;
        }
        // A fresh map per call means duplicates are only resolved within this chunk.
        return sweepEntities(new ArrayList<>(List.of(chunk.getEntities())), new LinkedHashMap<>());
    }

    private int sweepEntities(List<Entity> entities, Map<String, Entity> kept) {
        int removed = 0;
        for (Entity entity : entities) {
            UUID ownerId = keys.ownerId(entity);
            if (ownerId == null) {
                continue;
            }
            PetProfile profile = profileFor(ownerId, keys.petId(entity));
            boolean ownerOnline = Bukkit.getPlayer(ownerId) != null;
            boolean caged = profile != null && profile.home() != null;
            // Keep non-caged profile pets only while their owner is online; caged pets stay.
            if (profile == null || (!ownerOnline && !caged)) {
                if (entity.isValid()) {
                    entity.remove();
                    removed++;
                }
                if (profile != null) {
                    profile.setEntityId("");
                }
                continue;
            }
            String key = profileKey(profile);
            Entity keep = kept.get(key);
            // The first entity per key becomes the keeper, or replaces a keeper that has since
            // become invalid or dead, and the profile is pointed at it.
            if (keep == null || !keep.isValid() || keep.isDead()) {
                kept.put(key, entity);
                profile.setEntityId(entity.getUniqueId().toString());
                continue;
            }
            // Any later entity for the same key is removed.
            if (!keep.getUniqueId().equals(entity.getUniqueId()) && entity.isValid()) {
                entity.remove();
                removed++;
            }
        }
        return removed;
    }

    /**
     * Counts every owner-tagged entity whatever its state, including ones no profile matches.
     */
    public int loadedPetCount() {
        int count = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (keys.isPet(entity)) {
                    count++;
                }
            }
        }
        return count;
    }

    public Map<String, Integer> worldCounts() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (World world : Bukkit.getWorlds()) {
            int count = 0;
            for (Entity entity : world.getEntities()) {
                if (keys.isPet(entity)) {
                    count++;
                }
            }
            // Every loaded world gets an entry, zero included, in getWorlds order.
            counts.put(world.getName(), count);
        }
        return counts;
    }

    public List<Entity> nearbyPets(Location center, double radius) {
        List<Entity> entities = new ArrayList<>();
        if (center == null || center.getWorld() == null) {
            return entities;
        }
        // Squared radius avoids square roots; radius 8 compares against 64. Only the center's
        // world is scanned.
        double radiusSquared = radius * radius;
        for (Entity entity : center.getWorld().getEntities()) {
            if (keys.isPet(entity) && entity.getLocation().distanceSquared(center) <= radiusSquared) {
                entities.add(entity);
            }
        }
        return entities;
    }

    /**
     * A tagged pet id selects the owner's profile with the same normalized id, or null if none
     * does, which makes sweepEntities remove the entity; an untagged id falls back to the owner's
     * active profile.
     */
    private PetProfile profileFor(UUID ownerId, String entityPetId) {
        String petId = normalize(entityPetId);
        if (!petId.isBlank()) {
            for (PetProfile profile : this.store.all(ownerId)) {
                if (petId.equals(normalize(profile.petId()))) {
                    return profile;
                }
            }
            return null;
        }
        return this.store.active(ownerId);
    }

    private String profileKey(PetProfile profile) {
        // Keys look like "ownerUUID:petid", with the pet id normalized.
        return profile.ownerId() + ":" + normalize(profile.petId());
    }

    private String normalize(String input) {
        return input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
    }
}
