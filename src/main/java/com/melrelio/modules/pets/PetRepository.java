/*
 * Keeps every pet profile in memory in an insertion-ordered map and mirrors it to pets-data.yml in
 * the plugin data folder. load replaces the map with the file's contents, read from
 * pets.<owner>.companions, and settles on one active pet per owner. save rebuilds the whole file
 * from the map. Owner queries scan the map and sort by adoption time, then pet id, which is the
 * same order load and save use. put, remove and setActive change only memory until save is called.
 */
package com.melrelio.modules.pets;

import com.melrelio.pet.PetHome;
import com.melrelio.pet.PetMode;
import com.melrelio.pet.PetProfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class PetRepository implements PetStore {

    private final Plugin plugin;
    private final File file;
    /**
     * Keys are the owner UUID, a colon, then the trimmed lower-case pet id. Two ids that differ
     * only in case or surrounding spaces therefore share one entry.
     */
    private final Map<String, PetProfile> profiles = new LinkedHashMap<>();

    public PetRepository(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "pets-data.yml");
    }

    @Override
    public void load() {
        // Cleared first so a reload drops profiles that are no longer in the file.
        profiles.clear();
        // For a missing file Bukkit returns an empty configuration, so the null check below leaves
        // the map empty.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection ownersSection = yaml.getConfigurationSection("pets");
        if (ownersSection == null) {
            return;
        }
        // Owner keys that do not parse as a UUID are skipped rather than failing the whole load.
        for (String ownerKey : ownersSection.getKeys(false)) {
            UUID ownerId;
            try {
                ownerId = UUID.fromString(ownerKey);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            String ownerPath = "pets." + ownerKey;
            ConfigurationSection companionsSection = yaml.getConfigurationSection(ownerPath + ".companions");
            if (companionsSection == null) {
                continue;
            }
            // The active id is normalized like the keys, so a difference in case or spaces in the
            // file still matches.
            String activePetId = normalize(yaml.getString(ownerPath + ".active", ""));
            List<PetProfile> ownerPets = new ArrayList<>();
            for (String petId : companionsSection.getKeys(false)) {
                String petPath = ownerPath + ".companions." + petId;
                boolean activeFlag = normalize(petId).equals(activePetId);
                ownerPets.add(loadProfile(yaml, ownerId, petPath, petId, activeFlag));
            }
            // Sorted before choosing a fallback, so the earliest adopted pet, with ties broken by
            // id, is the default active one.
            ownerPets.sort(Comparator.comparingLong(PetProfile::adoptedAt).thenComparing(PetProfile::petId));
            PetProfile active = ownerPets.stream().filter(PetProfile::active).findFirst().orElse(ownerPets.isEmpty() ? null : ownerPets.get(0));
            for (PetProfile profile : ownerPets) {
                // Leaves exactly one active profile per owner, even when the file flagged none or
                // several. The profile is then stored under its petId(), which may come from the
                // pet-id field rather than the section key.
                profile.setActive(profile == active);
                profiles.put(storageKey(profile.ownerId(), profile.petId()), profile);
            }
        }
    }

    private PetProfile loadProfile(YamlConfiguration yaml, UUID ownerId, String path, String petId, boolean activeFlag) {
        PetHome home = null;
        // A home is built only when a home section exists; any missing corner coordinate reads as
        // 0.
        if (yaml.isConfigurationSection(path + ".home")) {
            home = new PetHome(
                    yaml.getString(path + ".home.world", ""),
                    yaml.getInt(path + ".home.min-x"),
                    yaml.getInt(path + ".home.min-y"),
                    yaml.getInt(path + ".home.min-z"),
                    yaml.getInt(path + ".home.max-x"),
                    yaml.getInt(path + ".home.max-y"),
                    yaml.getInt(path + ".home.max-z"));
        }
        // Missing fields fall back to defaults: the section key for pet-id, FOLLOW for mode, the
        // current time for adopted-at, 0 for bond, "behind" for travel-recall, and empty sets for
        // the lists.
        return new PetProfile(
                ownerId,
                yaml.getString(path + ".pet-id", petId),
                activeFlag,
                yaml.getString(path + ".definition", ""),
                yaml.getString(path + ".name", ""),
                PetMode.fromInput(yaml.getString(path + ".mode", PetMode.FOLLOW.name())),
                yaml.getString(path + ".location.world", ""),
                yaml.getDouble(path + ".location.x"),
                yaml.getDouble(path + ".location.y"),
                yaml.getDouble(path + ".location.z"),
                (float) yaml.getDouble(path + ".location.yaw"),
                (float) yaml.getDouble(path + ".location.pitch"),
                home,
                yaml.getString(path + ".entity-id", ""),
                yaml.getString(path + ".personality", ""),
                yaml.getInt(path + ".bond", 0),
                yaml.getLong(path + ".adopted-at", System.currentTimeMillis()),
                yaml.getString(path + ".home-style", ""),
                yaml.getString(path + ".title", ""),
                yaml.getString(path + ".favorite-biome", ""),
                yaml.getBoolean(path + ".favorite-biome-discovered", false),
                yaml.getString(path + ".active-cosmetic", ""),
                loadSet(yaml, path + ".unlocked-emotes"),
                loadSet(yaml, path + ".unlocked-cosmetics"),
                loadSet(yaml, path + ".unlocked-titles"),
                yaml.getString(path + ".travel-recall", "behind"),
                loadSet(yaml, path + ".keepsakes"));
    }

    @Override
    public void save() {
        // Starts from an empty configuration, so every save rewrites the whole file, and profiles
        // removed from the map disappear from it.
        YamlConfiguration yaml = new YamlConfiguration();
        Map<UUID, List<PetProfile>> byOwner = new LinkedHashMap<>();
        for (PetProfile profile : profiles.values()) {
            // Profiles are grouped per owner, keeping the map's insertion order of owners.
            byOwner.computeIfAbsent(profile.ownerId(), ignored -> new ArrayList<>()).add(profile);
        }
        for (Map.Entry<UUID, List<PetProfile>> entry : byOwner.entrySet()) {
            List<PetProfile> pets = entry.getValue();
            pets.sort(Comparator.comparingLong(PetProfile::adoptedAt).thenComparing(PetProfile::petId));
            // Each group holds at least one profile, so get(0) always has an element; when no
            // profile is flagged active, the earliest one is written as active.
            PetProfile active = pets.stream().filter(PetProfile::active).findFirst().orElse(pets.get(0));
            yaml.set("pets." + entry.getKey() + ".active", active.petId());
            for (PetProfile profile : pets) {
                // The section key is the pet id as stored, not normalized; load normalizes it
                // again when matching.
                saveProfile(yaml, "pets." + entry.getKey() + ".companions." + profile.petId(), profile);
            }
        }
        // Makes sure the data folder exists before writing.
        ensureParent();
        try {
            yaml.save(file);
        } catch (IOException exception) {
            // A write failure is logged and not rethrown; the in-memory profiles stay as they
            // were.
            plugin.getLogger().log(Level.SEVERE, "Failed to save pets-data.yml", exception);
        }
    }

    private void saveProfile(YamlConfiguration yaml, String path, PetProfile profile) {
        yaml.set(path + ".pet-id", profile.petId());
        yaml.set(path + ".definition", profile.definitionId());
        yaml.set(path + ".name", profile.customName());
        yaml.set(path + ".mode", profile.mode().name());
        yaml.set(path + ".location.world", profile.world());
        yaml.set(path + ".location.x", profile.x());
        yaml.set(path + ".location.y", profile.y());
        yaml.set(path + ".location.z", profile.z());
        // Yaw and pitch are written as floats; load reads them back as doubles and casts them.
        yaml.set(path + ".location.yaw", profile.yaw());
        yaml.set(path + ".location.pitch", profile.pitch());
        yaml.set(path + ".entity-id", profile.entityId());
        yaml.set(path + ".personality", profile.personalityId());
        yaml.set(path + ".bond", profile.bondPoints());
        yaml.set(path + ".adopted-at", profile.adoptedAt());
        yaml.set(path + ".home-style", profile.homeStyleId());
        yaml.set(path + ".title", profile.titleId());
        yaml.set(path + ".favorite-biome", profile.favoriteBiome());
        yaml.set(path + ".favorite-biome-discovered", profile.favoriteBiomeDiscovered());
        yaml.set(path + ".active-cosmetic", profile.activeCosmeticId());
        // Sets are copied into lists so the YAML writer stores them as plain string lists.
        yaml.set(path + ".unlocked-emotes", new ArrayList<>(profile.unlockedEmotes()));
        yaml.set(path + ".unlocked-cosmetics", new ArrayList<>(profile.unlockedCosmetics()));
        yaml.set(path + ".unlocked-titles", new ArrayList<>(profile.unlockedTitles()));
        yaml.set(path + ".travel-recall", profile.travelRecallMode());
        yaml.set(path + ".keepsakes", new ArrayList<>(profile.keepsakes()));
        PetHome home = profile.home();
        // With no home nothing is written, so the section-existence check in load reads it back as
        // null.
        if (home != null) {
            yaml.set(path + ".home.world", home.world());
            yaml.set(path + ".home.min-x", home.minX());
            yaml.set(path + ".home.min-y", home.minY());
            yaml.set(path + ".home.min-z", home.minZ());
            yaml.set(path + ".home.max-x", home.maxX());
            yaml.set(path + ".home.max-y", home.maxY());
            yaml.set(path + ".home.max-z", home.maxZ());
        }
    }

    @Override
    public PetProfile active(UUID ownerId) {
        if (ownerId == null) {
            return null;
        }
        List<PetProfile> owned = new ArrayList<>(all(ownerId));
        if (owned.isEmpty()) {
            return null;
        }
        // Applies the same rule as load: the flagged pet if there is one, otherwise the earliest
        // adopted. Null is returned only for a null owner or one with no pets.
        return owned.stream().filter(PetProfile::active).findFirst().orElse(owned.get(0));
    }

    @Override
    public Collection<PetProfile> all(UUID ownerId) {
        List<PetProfile> owned = new ArrayList<>();
        if (ownerId == null) {
            return owned;
        }
        // A linear scan over every stored profile; each call returns a new list that the caller
        // may modify.
        for (PetProfile profile : profiles.values()) {
            if (ownerId.equals(profile.ownerId())) {
                owned.add(profile);
            }
        }
        owned.sort(Comparator.comparingLong(PetProfile::adoptedAt).thenComparing(PetProfile::petId));
        return owned;
    }

    @Override
    public int count(UUID ownerId) {
        // Built on all(ownerId), so its cost is a full scan plus a sort.
        return all(ownerId).size();
    }

    @Override
    public Collection<PetProfile> all() {
        // A snapshot copy, so the caller can iterate it while the store is being changed.
        return new ArrayList<>(profiles.values());
    }

    @Override
    public void put(PetProfile profile) {
        if (profile == null) {
            return;
        }
        // A profile whose owner and normalized id match an existing one replaces it.
        profiles.put(storageKey(profile.ownerId(), profile.petId()), profile);
    }

    @Override
    public void remove(UUID ownerId, String petId) {
        if (ownerId == null || petId == null) {
            return;
        }
        profiles.remove(storageKey(ownerId, petId));
    }

    @Override
    public void setActive(UUID ownerId, String petId) {
        // A blank id is ignored. Otherwise each owned pet is flagged true only if its normalized
        // id matches, so an unknown id clears every flag and active() then falls back to the
        // earliest pet.
        if (ownerId == null || petId == null || petId.isBlank()) {
            return;
        }
        String target = normalize(petId);
        for (PetProfile profile : all(ownerId)) {
            profile.setActive(normalize(profile.petId()).equals(target));
        }
    }

    private Set<String> loadSet(YamlConfiguration yaml, String path) {
        // A LinkedHashSet keeps the file order and drops duplicate entries; a missing path yields
        // an empty set.
        return new LinkedHashSet<>(yaml.getStringList(path));
    }

    private void ensureParent() {
        File parent = file.getParentFile();
        // A failed mkdirs only logs a warning; save still tries to write and logs again if that
        // fails.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            plugin.getLogger().warning("Could not create data folder " + parent.getAbsolutePath());
        }
    }

    private String storageKey(UUID ownerId, String petId) {
        return ownerId + ":" + normalize(petId);
    }

    private String normalize(String input) {
        // Null becomes an empty string, so storage keys and comparisons never meet a null.
        return input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
    }
}
