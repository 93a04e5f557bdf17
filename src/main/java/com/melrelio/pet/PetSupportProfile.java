/*
 * Classifies pets into support profiles, either from a config string or, failing that, from the
 * entity type. fromConfig normalizes its input and matches it against each profile's id or enum
 * name. Blank or unrecognized input falls through to defaultFor, which checks the flying, then
 * aquatic, then special key sets and otherwise returns GROUND. LIGHTWEIGHT is reachable only
 * through fromConfig.
 */
package com.melrelio.pet;

import java.util.Locale;
import java.util.Set;

import org.bukkit.entity.EntityType;

public enum PetSupportProfile {
    GROUND("ground"),
    FLYING("flying"),
    AQUATIC("aquatic"),
    SPECIAL("special"),
    LIGHTWEIGHT("lightweight");

    private final String id;
    private static final Set<String> FLYING_KEYS = Set.of("parrot", "allay", "bee");
    private static final Set<String> AQUATIC_KEYS = Set.of("axolotl", "cod", "salmon", "tropical_fish", "pufferfish", "dolphin", "squid", "glow_squid", "tadpole");
    private static final Set<String> SPECIAL_KEYS = Set.of("camel", "strider", "sniffer", "panda", "mooshroom", "ocelot", "goat", "armadillo");

    PetSupportProfile(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public static PetSupportProfile fromConfig(String input, EntityType type) {
        if (input != null && !input.isBlank()) {
            // Spaces and hyphens become underscores, so " Flying " and "FLYING" both match FLYING.
            String normalized = input.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
            for (PetSupportProfile profile : values()) {
                if (profile.id.equals(normalized) || profile.name().toLowerCase(Locale.ROOT).equals(normalized)) {
                    return profile;
                }
            }
        }
        return defaultFor(type);
    }

    public static PetSupportProfile defaultFor(EntityType type) {
        if (type == null) {
            return GROUND;
        }
        // Only the key part of the namespaced key is compared, for example parrot from
        // minecraft:parrot.
        String key = type.getKey().getKey().toLowerCase(Locale.ROOT);
        if (FLYING_KEYS.contains(key)) {
            return FLYING;
        }
        if (AQUATIC_KEYS.contains(key)) {
            return AQUATIC;
        }
        if (SPECIAL_KEYS.contains(key)) {
            return SPECIAL;
        }
        return GROUND;
    }
}
