/*
 * Runtime pet states, grouped by whether a live entity is expected and whether the pet is dormant;
 * PENDING_RESPAWN counts as needing an entity.
 */
package com.melrelio.pet;

public enum PetRuntimeState {
    FOLLOWING,
    STAYING,
    CAGED_ACTIVE,
    CAGED_DORMANT,
    DESPAWNED_OFFLINE,
    PENDING_RESPAWN;

    public boolean requiresEntity() {
        return this == FOLLOWING || this == STAYING || this == CAGED_ACTIVE || this == PENDING_RESPAWN;
    }

    public boolean isDormant() {
        return this == CAGED_DORMANT || this == DESPAWNED_OFFLINE;
    }
}
