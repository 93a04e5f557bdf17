/*
 * Reads pets.yml from the plugin data folder into one settings object and eight maps keyed by id.
 * Each load rebuilds everything in a fixed order. Every loader clears its own map before refilling
 * it, so the same map instances survive reloads. Keys are trimmed and lower-cased both when
 * loading and when looking up, which makes lookups case-insensitive. Definitions, personalities,
 * home styles and bond tiers fall back to one built-in entry when their section yields nothing;
 * titles, emotes, cosmetics and gifts may stay empty.
 */
package com.melrelio.modules.pets.catalogue;

import com.melrelio.pet.PetDefinition;
import com.melrelio.pet.PetSupportProfile;
import com.melrelio.reward.RewardBundle;
import com.melrelio.util.Items;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.Plugin;

/**
 * Loads pets.yml: settings, pet definitions and the options they can use.
 */
public final class PetCatalogue {

    /**
     * Supplies the data folder that holds pets.yml and the logger used for warnings.
     */
    private final Plugin plugin;
    /**
     * Replaced by a new object on every load, so a reference taken before a reload keeps the old
     * values.
     */
    private PetSettings settings;
    /**
     * Every map is a LinkedHashMap, so iteration follows the key order in the YAML; keys are
     * normalized ids.
     */
    private final Map<String, PetDefinition> definitions = new LinkedHashMap<>();
    private final Map<String, PetOption> personalities = new LinkedHashMap<>();
    private final Map<String, PetOption> homeStyles = new LinkedHashMap<>();
    private final Map<String, BondTier> bondTiers = new LinkedHashMap<>();
    private final Map<String, TitleOption> titles = new LinkedHashMap<>();
    private final Map<String, EmoteOption> emotes = new LinkedHashMap<>();
    private final Map<String, CosmeticOption> cosmetics = new LinkedHashMap<>();
    private final Map<String, GiftOption> gifts = new LinkedHashMap<>();

    public PetCatalogue(Plugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        File file = new File(plugin.getDataFolder(), "pets.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);

        // Settings are read from the whole document; each loader after it gets one top-level
        // section, which is null when that section is absent.
        settings = new PetSettings(yaml, plugin.getLogger());
        loadPersonalities(yaml.getConfigurationSection("personalities"));
        loadHomeStyles(yaml.getConfigurationSection("home-styles"));
        loadTitles(yaml.getConfigurationSection("titles"));
        loadEmotes(yaml.getConfigurationSection("emotes"));
        loadCosmetics(yaml.getConfigurationSection("cosmetics"));
        loadBondTiers(yaml.getConfigurationSection("bond-tiers"));
        loadGifts(yaml.getConfigurationSection("gifts"));
        loadDefinitions(yaml.getConfigurationSection("pets"));
    }

    public PetSettings settings() {
        return settings;
    }

    /**
     * Unlike the other single lookups, this wraps the result in an Optional. A null id is
     * normalized to "" instead of throwing.
     */
    public Optional<PetDefinition> definition(String id) {
        return Optional.ofNullable(definitions.get(normalize(id)));
    }

    /**
     * This getter and the ones below return the live map, not a copy, so its contents change on
     * the next load.
     */
    public Map<String, PetDefinition> definitions() {
        return definitions;
    }

    public Map<String, PetOption> personalities() {
        return personalities;
    }

    public Map<String, PetOption> homeStyles() {
        return homeStyles;
    }

    public Map<String, BondTier> bondTiers() {
        return bondTiers;
    }

    public Map<String, TitleOption> titles() {
        return titles;
    }

    public Map<String, EmoteOption> emotes() {
        return emotes;
    }

    public Map<String, CosmeticOption> cosmetics() {
        return cosmetics;
    }

    public Map<String, GiftOption> gifts() {
        return gifts;
    }

    /**
     * These lookups return null for an unknown id.
     */
    public PetOption personality(String id) {
        return personalities.get(normalize(id));
    }

    public PetOption homeStyle(String id) {
        return homeStyles.get(normalize(id));
    }

    public TitleOption title(String id) {
        return titles.get(normalize(id));
    }

    public EmoteOption emote(String id) {
        return emotes.get(normalize(id));
    }

    public CosmeticOption cosmetic(String id) {
        return cosmetics.get(normalize(id));
    }

    public GiftOption gift(String id) {
        return gifts.get(normalize(id));
    }

    private void loadDefinitions(ConfigurationSection section) {
        definitions.clear();
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection entry = section.getConfigurationSection(key);
                // getConfigurationSection gives null when the key holds a plain value instead of a
                // section, and such pets are skipped.
                if (entry == null) {
                    continue;
                }

                // The entity type defaults to WOLF when absent. A null result means the value was
                // rejected, and the pet is skipped with a warning.
                EntityType type = Items.livingEntityType(entry.getString("entity-type", "WOLF"));
                if (type == null) {
                    plugin.getLogger().warning("pets.yml: pet '" + key
                            + "' has an unknown or non-living entity-type; skipping.");
                    continue;
                }

                // Keys that differ only in case or surrounding spaces collapse to one id. The
                // later entry overwrites the earlier one, while the map keeps the first one's
                // position.
                String id = normalize(key);
                definitions.put(id, new PetDefinition(
                        id,
                        type,
                        entry.getString("display-name", prettify(key)),
                        entry.getString("default-name", prettify(key)),
                        entry.getString("permission", ""),
                        entry.getStringList("cost"),
                        entry.getStringList("lore"),
                        entry.getStringList("biome-affinity"),
                        PetSupportProfile.fromConfig(entry.getString("support-profile", ""), type),
                        entry.getString("category", ""),
                        entry.getBoolean("enabled", true)
                ));
            }
        }

        // Also covers the case where every entry was skipped, so the map always holds at least a
        // cat.
        if (definitions.isEmpty()) {
            definitions.put("cat", new PetDefinition("cat", EntityType.CAT, "&dCat", "Companion",
                    "", List.of(), List.of(), List.of("plains", "forest"),
                    PetSupportProfile.GROUND, "companions", true));
        }
    }

    private void loadPersonalities(ConfigurationSection section) {
        personalities.clear();
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection entry = section.getConfigurationSection(key);
                // Plain-value entries are not skipped here. For example, `playful: true` still
                // yields an option "playful" named "Playful", with the default icon and particle,
                // through value() and the null-guarded lookups.
                personalities.put(normalize(key), new PetOption(
                        normalize(key),
                        value(entry, "display-name", prettify(key)),
                        value(entry, "description", ""),
                        Items.material(entry == null ? null : entry.getString("icon"), Material.AMETHYST_SHARD),
                        Items.particle(entry == null ? null : entry.getString("particle"), Particle.HAPPY_VILLAGER)
                ));
            }
        }

        // Guarantees at least one personality.
        if (personalities.isEmpty()) {
            personalities.put("calm", new PetOption("calm", "Calm", "Settles into quiet corners.",
                    Material.BLUE_ORCHID, Particle.COMPOSTER));
        }
    }

    private void loadHomeStyles(ConfigurationSection section) {
        homeStyles.clear();
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection entry = section.getConfigurationSection(key);
                homeStyles.put(normalize(key), new PetOption(
                        normalize(key),
                        value(entry, "display-name", prettify(key)),
                        value(entry, "description", ""),
                        Items.material(entry == null ? null : entry.getString("icon"), Material.GRASS_BLOCK),
                        Items.particle(entry == null ? null : entry.getString("particle"), Particle.COMPOSTER)
                ));
            }
        }

        // Guarantees at least one home style.
        if (homeStyles.isEmpty()) {
            homeStyles.put("meadow", new PetOption("meadow", "Meadow", "Soft grass and sunlight.",
                    Material.GRASS_BLOCK, Particle.COMPOSTER));
        }
    }

    private void loadTitles(ConfigurationSection section) {
        titles.clear();
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection entry = section.getConfigurationSection(key);
                if (entry == null) {
                    continue;
                }
                titles.put(normalize(key), new TitleOption(
                        normalize(key),
                        entry.getString("display-name", prettify(key)),
                        entry.getString("description", ""),
                        entry.getInt("min-bond", 0),
                        entry.getString("permission", "")
                ));
            }
        }
    }

    private void loadEmotes(ConfigurationSection section) {
        emotes.clear();
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection entry = section.getConfigurationSection(key);
                if (entry == null) {
                    continue;
                }
                emotes.put(normalize(key), new EmoteOption(
                        normalize(key),
                        entry.getString("display-name", prettify(key)),
                        entry.getString("description", ""),
                        entry.getInt("min-bond", 0),
                        entry.getString("permission", "")
                ));
            }
        }
    }

    private void loadCosmetics(ConfigurationSection section) {
        cosmetics.clear();
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection entry = section.getConfigurationSection(key);
                if (entry == null) {
                    continue;
                }
                // A missing months list gives an empty set, which makes the cosmetic available
                // year-round.
                cosmetics.put(normalize(key), new CosmeticOption(
                        normalize(key),
                        entry.getString("display-name", prettify(key)),
                        entry.getString("description", ""),
                        entry.getInt("min-bond", 0),
                        entry.getString("permission", ""),
                        new LinkedHashSet<>(entry.getIntegerList("months")),
                        Items.material(entry.getString("icon"), Material.GLOW_INK_SAC),
                        Items.particle(entry.getString("particle"), Particle.END_ROD)
                ));
            }
        }
    }

    private void loadBondTiers(ConfigurationSection section) {
        bondTiers.clear();
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection entry = section.getConfigurationSection(key);
                if (entry == null) {
                    continue;
                }
                // Tiers are stored in YAML order; nothing here sorts them by threshold.
                bondTiers.put(normalize(key), new BondTier(
                        normalize(key),
                        entry.getInt("threshold", 0),
                        entry.getString("display-name", prettify(key)),
                        entry.getString("badge", prettify(key)),
                        new LinkedHashSet<>(entry.getStringList("titles")),
                        new LinkedHashSet<>(entry.getStringList("cosmetics")),
                        new LinkedHashSet<>(entry.getStringList("emotes")),
                        RewardBundle.parse(entry.getConfigurationSection("rewards"))
                ));
            }
        }

        // The single fallback tier starts at threshold 0.
        if (bondTiers.isEmpty()) {
            bondTiers.put("sprout", new BondTier("sprout", 0, "Sprout Bond", "Sprout",
                    Set.of(), Set.of(), Set.of(), RewardBundle.EMPTY));
        }
    }

    private void loadGifts(ConfigurationSection section) {
        gifts.clear();
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection entry = section.getConfigurationSection(key);
                if (entry == null) {
                    continue;
                }
                // The cosmetic, title and keepsake references are normalized to match catalogue
                // keys but are not checked against the loaded maps here. Unset cosmetic and title
                // become "". Keepsake defaults to the gift's own key, so the key "Star_Charm"
                // gives the keepsake "star_charm".
                gifts.put(normalize(key), new GiftOption(
                        normalize(key),
                        entry.getString("display-name", prettify(key)),
                        entry.getString("reward-summary", ""),
                        entry.getInt("bond-bonus", 0),
                        normalize(entry.getString("cosmetic", "")),
                        normalize(entry.getString("title", "")),
                        normalize(entry.getString("keepsake", key)),
                        entry.getString("permission", ""),
                        RewardBundle.parse(entry.getConfigurationSection("rewards"))
                ));
            }
        }
    }

    /**
     * Returns the fallback when the entry is not a section.
     */
    private static String value(ConfigurationSection entry, String key, String fallback) {
        return entry == null ? fallback : entry.getString(key, fallback);
    }

    private static String normalize(String input) {
        // For example, "  Fox " becomes "fox". Locale.ROOT keeps lower-casing independent of the
        // server locale.
        return input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Builds default display names from config keys.
     */
    public static String prettify(String input) {
        if (input == null || input.isBlank()) {
            return "Pet";
        }

        // Hyphens and underscores become word breaks, so "golden-RETRIEVER" becomes "Golden
        // Retriever".
        String[] parts = input.replace('-', ' ').replace('_', ' ').split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            // Skips the empty piece that leading whitespace leaves after the split.
            if (part.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0)))
                    .append(part.substring(1).toLowerCase(Locale.ROOT));
        }
        // Input with no letters between separators, such as "--", leaves the builder empty and
        // yields "Pet".
        return builder.isEmpty() ? "Pet" : builder.toString();
    }
}
