/*
 * Immutable pet type definition whose compact constructor turns a null permission or category into
 * an empty string and null lists into empty immutable copies, while a null support profile is
 * derived from the entity type.
 */
package com.melrelio.pet;

import java.util.List;

import org.bukkit.entity.EntityType;

public record PetDefinition(String id, EntityType entityType, String displayName, String defaultName, String permission, List<String> cost, List<String> lore, List<String> biomeAffinity, PetSupportProfile supportProfile, String category, boolean enabled) {
    public PetDefinition {
        permission = permission == null ? "" : permission;
        cost = cost == null ? List.of() : List.copyOf(cost);
        lore = lore == null ? List.of() : List.copyOf(lore);
        biomeAffinity = biomeAffinity == null ? List.of() : List.copyOf(biomeAffinity);
        // defaultFor receives the record's entityType, which may itself be null, in which case the
        // profile falls back to GROUND.
        supportProfile = supportProfile == null ? PetSupportProfile.defaultFor(entityType) : supportProfile;
        category = category == null ? "" : category;
    }

    public boolean hasCost() {
        return !cost.isEmpty();
    }
}
