/*
 * Holds one bond tier as a fixed value whose compact constructor cleans up config input, so
 * callers never get null sets or null rewards.
 */
package com.melrelio.modules.pets.catalogue;

import com.melrelio.reward.RewardBundle;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** A bond tier: the rank a pet reaches at a given bond score, and what it unlocks. */
public record BondTier(String id,
                       int threshold,
                       String displayName,
                       String badge,
                       Set<String> titleIds,
                       Set<String> cosmeticIds,
                       Set<String> emoteIds,
                       RewardBundle rewards) {

    public BondTier {
        // Negative thresholds become 0, so -5 reads as 0.
        threshold = Math.max(0, threshold);
        // Each set is copied into an ordered, read-only set, and null becomes empty; later changes
        // to the caller's set do not reach the tier.
        titleIds = Collections.unmodifiableSet(new LinkedHashSet<>(titleIds == null ? Set.of() : titleIds));
        cosmeticIds = Collections.unmodifiableSet(new LinkedHashSet<>(cosmeticIds == null ? Set.of() : cosmeticIds));
        emoteIds = Collections.unmodifiableSet(new LinkedHashSet<>(emoteIds == null ? Set.of() : emoteIds));
        rewards = rewards == null ? RewardBundle.EMPTY : rewards;
    }
}
