package com.melrelio.modules.pets.catalogue;

/** A title a player can wear, gated by bond and, optionally, a permission. */
public record TitleOption(String id, String displayName, String description, int minBond, String permission) {

    public TitleOption {
        permission = permission == null ? "" : permission;
        minBond = Math.max(0, minBond);
    }
}
