/*
 * Holds one gift as a fixed value and replaces nulls with defaults, so after construction every
 * text field and the reward bundle are non-null.
 */
package com.melrelio.modules.pets.catalogue;

import com.melrelio.reward.RewardBundle;

/** A gift that grants a cosmetic, title, keepsake, and any bundled rewards. */
public record GiftOption(String id,
                         String displayName,
                         String rewardSummary,
                         int bondBonus,
                         String cosmeticId,
                         String titleId,
                         String keepsakeId,
                         String permission,
                         RewardBundle rewards) {

    public GiftOption {
        // A missing display name falls back to the id itself.
        displayName = displayName == null ? id : displayName;
        rewardSummary = rewardSummary == null ? "" : rewardSummary;
        // Negative bonuses clamp to 0, so bondBonus is never negative.
        bondBonus = Math.max(0, bondBonus);
        cosmeticId = cosmeticId == null ? "" : cosmeticId;
        titleId = titleId == null ? "" : titleId;
        keepsakeId = keepsakeId == null ? "" : keepsakeId;
        permission = permission == null ? "" : permission;
        rewards = rewards == null ? RewardBundle.EMPTY : rewards;
    }
}
