package com.melrelio.modules.pets.catalogue;

import org.bukkit.Material;
import org.bukkit.Particle;

/** A named choice with an icon and a particle. */
public record PetOption(String id, String displayName, String description, Material icon, Particle particle) {
}
