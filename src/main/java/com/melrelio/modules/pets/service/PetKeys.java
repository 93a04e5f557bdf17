/*
 * Reads and writes an owner UUID and a pet id on an entity's persistent data container, under two
 * keys namespaced to the plugin. Pet ids are trimmed and lower-cased both when written and when
 * read, so comparisons ignore case and spacing. An entity counts as a pet only when its owner tag
 * parses as a UUID.
 */
package com.melrelio.modules.pets.service;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** Tags spawned pet entities with their owner and pet id. */
public final class PetKeys {

    private final NamespacedKey ownerKey;
    private final NamespacedKey petKey;

    public PetKeys(Plugin plugin) {
        this.ownerKey = new NamespacedKey(plugin, "pet_owner");
        this.petKey = new NamespacedKey(plugin, "pet_id");
    }

    public void tag(Entity entity, UUID ownerId, String petId) {
        entity.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING, ownerId.toString());
        entity.getPersistentDataContainer().set(petKey, PersistentDataType.STRING, normalize(petId));
    }

    public boolean isPet(Entity entity) {
        return ownerId(entity) != null;
    }

    public UUID ownerId(Entity entity) {
        if (entity == null) {
            return null;
        }
        String raw = entity.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Blank or malformed stored text is treated as untagged rather than raising an exception.
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    public String petId(Entity entity) {
        if (entity == null) {
            // A null entity gives the same empty id as an entity without the tag.
            return "";
        }
        return normalize(entity.getPersistentDataContainer().get(petKey, PersistentDataType.STRING));
    }

    private static String normalize(String input) {
        return input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
    }
}
