/*
 * Turns pet activity into bond points and turns bond points into unlocks and tier rewards. Each
 * award method goes through add, which checks a per-owner cooldown, raises points up to the
 * configured cap via Bonding, re-applies unlocks, saves the profile, shows the gain on the action
 * bar and grants rewards for crossed tiers. addDirect does the same without a cooldown or
 * feedback. Tiers come from the catalogue, sorted by threshold on each call, and currentTier,
 * nextTier and the progress displays all rely on that order.
 */
package com.melrelio.modules.pets.service;

import com.melrelio.config.Messages;
import com.melrelio.modules.pets.PetStore;
import com.melrelio.modules.pets.catalogue.BondTier;
import com.melrelio.modules.pets.catalogue.CosmeticOption;
import com.melrelio.modules.pets.catalogue.EmoteOption;
import com.melrelio.modules.pets.catalogue.PetCatalogue;
import com.melrelio.modules.pets.catalogue.TitleOption;
import com.melrelio.pet.PetProfile;
import com.melrelio.reward.RewardBundle;
import com.melrelio.util.Text;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class PetBondService {
    /**
     * Settings such as the cap and cooldowns are read from the catalogue on each call, not copied
     * into fields.
     */
    private final PetCatalogue catalogue;
    private final PetStore store;
    private final Messages messages;

    //Per-owner cooldown trackers, one per bond source.
    private final Map<UUID, Long> interaction = new HashMap<>();
    private final Map<UUID, Long> travel = new HashMap<>();
    private final Map<UUID, Long> rename = new HashMap<>();
    private final Map<UUID, Long> proximity = new HashMap<>();
    private final Map<UUID, Long> home = new HashMap<>();
    private final Map<UUID, Long> campfire = new HashMap<>();

    public PetBondService(PetCatalogue catalogue, PetStore store, Messages messages) {
        this.catalogue = catalogue;
        this.store = store;
        this.messages = messages;
    }

    //Bond-up events, each gated by its matching cooldown.
    public void awardInteraction(Player owner, PetProfile profile) {
        add(owner, profile, 1, interaction, catalogue.settings().interactionBondCooldownMs());
    }

    public void awardTravel(Player owner, PetProfile profile) {
        add(owner, profile, 1, travel, catalogue.settings().travelBondCooldownMs());
    }

    public void awardProximity(Player owner, PetProfile profile) {
        add(owner, profile, 1, proximity, catalogue.settings().proximityBondCooldownMs());
    }

    public void awardHome(Player owner, PetProfile profile) {
        add(owner, profile, 1, home, catalogue.settings().homeBondCooldownMs());
    }

    public void awardCampfire(Player owner, PetProfile profile) {
        add(owner, profile, 1, campfire, catalogue.settings().campfireBondCooldownMs());
    }

    //Renaming grants a larger bond award than the passive sources, still bounded by cooldown.
    public void awardRename(Player owner, PetProfile profile) {
        add(owner, profile, 4, rename, catalogue.settings().renameBondCooldownMs());
    }

    //Adds bond without a cooldown or action-bar feedback; returns whether the total changed.
    public boolean addDirect(Player owner, PetProfile profile, int amount) {
        // Example: with cap 100, 98 points and amount 5, the total becomes 100 and the method
        // returns true. At 100 points it returns false and nothing is saved.
        if (profile == null || amount <= 0) {
            return false;
        }
        int cap = catalogue.settings().bondCap();
        int before = profile.bondPoints();
        int after = Bonding.applyCap(before, amount, cap);
        if (after == before) {
            return false;
        }
        // The tier is captured before the points change, so crossed tiers can be detected
        // afterwards.
        BondTier beforeTier = currentTier(profile);
        profile.setBondPoints(after);
        applyProgressionUnlocks(profile, owner, false);
        grantCrossedTierRewards(owner, profile, before, after, beforeTier);
        store.put(profile);
        return true;
    }

    private void add(Player owner, PetProfile profile, int amount, Map<UUID, Long> cooldowns, long cooldownMs) {
        if (owner == null || profile == null || amount <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        long nextAt = cooldowns.getOrDefault(profile.ownerId(), 0L);
        if (!Bonding.offCooldown(now, nextAt)) {
            return;
        }
        // The cooldown is written before the cap check, so an attempt made at the cap still starts
        // a new window. A cooldown of 30000 at time T allows the next award at T+30000.
        cooldowns.put(profile.ownerId(), Bonding.nextAllowedAt(now, cooldownMs));

        int cap = catalogue.settings().bondCap();
        // At the cap there is no change, no save and no action bar.
        if (profile.bondPoints() >= cap) {
            return;
        }
        int before = profile.bondPoints();
        BondTier beforeTier = currentTier(profile);
        int after = Bonding.applyCap(before, amount, cap);
        profile.setBondPoints(after);
        applyProgressionUnlocks(profile, owner, false);
        store.put(profile);

        // Example: cap 50, 49 points and a rename worth 4 give 50 points, so the action bar shows
        // a gain of 1.
        int gained = after - before;
        if (gained > 0) {
            owner.sendActionBar(Text.component(messages.raw(owner, "pets.bond.gain-actionbar")
                    .replace("{amount}", Integer.toString(gained))
                    .replace("{bar}", bondBar(profile))
                    .replace("{current}", Integer.toString(after))
                    .replace("{cap}", Integer.toString(cap))));
        }
        grantCrossedTierRewards(owner, profile, before, after, beforeTier);
    }

    //Award any rewards from tier thresholds crossed in this single bond add. Every tier with a threshold between before and after is rewarded, so multi-tier jumps reward all of them.
    private void grantCrossedTierRewards(Player owner, PetProfile profile, int before, int after, BondTier priorTier) {
        BondTier postTier = currentTier(profile);
        // A tier-up is detected by comparing thresholds; staying within the same tier sends
        // nothing.
        if (postTier.threshold() <= priorTier.threshold()) {
            return;
        }
        // Only the final tier is announced, even when several tiers were crossed.
        messages.send(owner, "pets.bond.tier-up",
                Map.of("tier", postTier.displayName(), "badge", postTier.badge()));
        for (BondTier tier : orderedTiers()) {
            // A threshold equal to before is excluded, so a tier already reached is not rewarded
            // again. With thresholds 10, 20 and 30, moving from 8 to 22 rewards tiers 10 and 20
            // only.
            if (tier.threshold() > before && tier.threshold() <= after && !tier.rewards().isEmpty()) {
                tier.rewards().grant(owner, Map.of("tier", tier.displayName(), "badge", tier.badge()));
            }
        }
    }

    //Re-applies every tier and catalogue unlock the pet qualifies for. Idempotent, so it is safe to call repeatedly.
    public void applyProgressionUnlocks(PetProfile profile, Player owner, boolean announce) {
        if (profile == null) {
            return;
        }
        boolean changed = false;
        int newlyUnlocked = 0;
        for (BondTier tier : orderedTiers()) {
            if (profile.bondPoints() < tier.threshold()) {
                continue;
            }
            for (String titleId : tier.titleIds()) {
                // The non-short-circuit |= ensures every unlock call runs, even after changed is
                // already true. Tier unlocks do not count toward newlyUnlocked.
                changed |= profile.unlockTitle(titleId);
            }
            for (String cosmeticId : tier.cosmeticIds()) {
                changed |= profile.unlockCosmetic(cosmeticId);
            }
            for (String emoteId : tier.emoteIds()) {
                changed |= profile.unlockEmote(emoteId);
            }
        }
        for (TitleOption title : catalogue.titles().values()) {
            // Because && short-circuits, unlockTitle runs only when the bond and permission checks
            // pass. Each newly unlocked option adds one to the count.
            if (profile.bondPoints() >= title.minBond() && hasPermission(owner, title.permission())
                    && profile.unlockTitle(title.id())) {
                changed = true;
                newlyUnlocked++;
            }
        }
        for (EmoteOption emote : catalogue.emotes().values()) {
            if (profile.bondPoints() >= emote.minBond() && hasPermission(owner, emote.permission())
                    && profile.unlockEmote(emote.id())) {
                changed = true;
                newlyUnlocked++;
            }
        }
        for (CosmeticOption cosmetic : catalogue.cosmetics().values()) {
            // Cosmetics also require isInSeason, so an out-of-season cosmetic unlocks only on a
            // later call.
            if (profile.bondPoints() >= cosmetic.minBond() && hasPermission(owner, cosmetic.permission())
                    && cosmetic.isInSeason() && profile.unlockCosmetic(cosmetic.id())) {
                changed = true;
                newlyUnlocked++;
            }
        }
        //When no title is set, the first unlocked title becomes the active one.
        if (profile.titleId().isBlank() && !profile.unlockedTitles().isEmpty()) {
            // Which title is picked depends on the iteration order of the unlocked-titles
            // collection.
            profile.setTitleId(profile.unlockedTitles().iterator().next());
            changed = true;
        }
        if (changed) {
            store.put(profile);
            // Award paths pass announce as false, so this message appears only for callers that
            // ask for it.
            if (announce && owner != null && owner.isOnline() && newlyUnlocked > 0) {
                messages.send(owner, "pets.bond.unlocks-new", Map.of("count", Integer.toString(newlyUnlocked)));
            }
        }
    }

    /**
     * Returns the highest tier reached: with thresholds 0, 25 and 60, a pet with 30 points is in
     * the 25 tier.
     */
    public BondTier currentTier(PetProfile profile) {
        BondTier current = null;
        for (BondTier tier : orderedTiers()) {
            if (profile.bondPoints() >= tier.threshold()) {
                current = tier;
            }
        }
        if (current == null) {
            //Fallback tier when no configured tier has been reached.
            return new BondTier("sprout", 0, "Sprout Bond", "Sprout", Set.of(), Set.of(), Set.of(), RewardBundle.EMPTY);
        }
        return current;
    }

    /**
     * Returns the first tier above the current points, or null once every tier is reached.
     */
    public BondTier nextTier(PetProfile profile) {
        for (BondTier tier : orderedTiers()) {
            if (tier.threshold() > profile.bondPoints()) {
                return tier;
            }
        }
        return null;
    }

    public List<BondTier> orderedTiers() {
        // The values are copied into a new list, so sorting leaves the catalogue untouched.
        // List.sort is stable, so tiers with equal thresholds keep the map's order.
        List<BondTier> ordered = new ArrayList<>(catalogue.bondTiers().values());
        ordered.sort(Comparator.comparingInt(BondTier::threshold));
        return ordered;
    }

    //Coloured-block progress bar of 10 segments.
    public String bondBar(PetProfile profile) {
        int cap = catalogue.settings().bondCap();
        int width = 10;
        // With cap 100 and 37 points, 3.7 rounds to 4 filled segments followed by 6 grey ones. A
        // cap of zero or less shows an empty bar.
        int filled = cap <= 0 ? 0 : (int) Math.round((double) width * profile.bondPoints() / cap);
        if (filled < 0) {
            filled = 0;
        }
        if (filled > width) {
            filled = width;
        }
        StringBuilder bar = new StringBuilder("&a");
        bar.append("■".repeat(filled));
        bar.append("&8");
        bar.append("■".repeat(width - filled));
        return bar.toString();
    }

    //Single line summarising bond progress towards the next tier.
    public String progressLine(Player viewer, PetProfile profile) {
        int cap = catalogue.settings().bondCap();
        BondTier current = currentTier(profile);
        BondTier next = nextTier(profile);
        if (next == null) {
            // At the top tier, the line skips the message template and shows points/cap followed
            // by the tier name.
            return profile.bondPoints() + "/" + cap + " " + current.displayName();
        }
        // needed is clamped at 0.
        int needed = Math.max(0, next.threshold() - profile.bondPoints());
        return messages.text(viewer, "pets.bond.progress-line", Map.of(
                "current", Integer.toString(profile.bondPoints()),
                "next", Integer.toString(next.threshold()),
                "tier", current.displayName(),
                "needed", Integer.toString(needed)
        ));
    }

    public int bondCap() {
        return catalogue.settings().bondCap();
    }

    private static boolean hasPermission(Player player, String permission) {
        // A null or blank permission counts as granted; otherwise a null player never qualifies.
        return permission == null || permission.isBlank() || (player != null && player.hasPermission(permission));
    }
}
