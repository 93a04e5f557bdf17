package com.melrelio.modules.pets.catalogue;

/** A named emote, gated by bond and, optionally, a permission. */
public record EmoteOption(String id, String displayName, String description, int minBond, String permission) {

    /**
     * Null permission becomes empty. Negative minBond becomes 0.
     */
    public EmoteOption {
        permission = permission == null ? "" : permission;
        minBond = Math.max(0, minBond);
    }
}
