package com.melrelio.modules.pets;

import com.melrelio.pet.PetProfile;

import java.util.Collection;
import java.util.UUID;

/**
 * Per-owner pet storage. Pets are addressed by owner and pet id together.
 */
public interface PetStore {

    /** Loads persisted data into memory. */
    void load();

    /** Persists pending changes. */
    void save();

    /** The active pet of a player. */
    PetProfile active(UUID owner);

    /** Every pet a player owns. */
    Collection<PetProfile> all(UUID owner);

    int count(UUID owner);

    /** Every pet on the server, across all owners. */
    Collection<PetProfile> all();

    void put(PetProfile profile);

    void remove(UUID owner, String petId);

    /**
     * Selects which of the owner's pets, by id, active(owner) returns.
     */
    void setActive(UUID owner, String petId);
}
