/*
 * Pet cosmetics and personality logic: fills in missing profile defaults, cycles through styles,
 * titles, cosmetics and travel modes, plays emotes, works out a mood and shows ambient particles
 * and one-line memory messages. Selections are saved through PetStore and announced through
 * Messages, while labels are resolved from PetCatalogue and fall back to prettified ids when no
 * option exists. Per-owner state lives in five maps keyed by the owner's UUID: the mood cache with
 * its expiry, the particle and memory cooldowns, and the emote rotation cursor. Ids are compared
 * after trimming and lower-casing, so differently cased ids still match.
 */
package com.melrelio.modules.pets.service;

import com.melrelio.config.Messages;
import com.melrelio.modules.pets.PetStore;
import com.melrelio.modules.pets.catalogue.CosmeticOption;
import com.melrelio.modules.pets.catalogue.EmoteOption;
import com.melrelio.modules.pets.catalogue.GiftOption;
import com.melrelio.modules.pets.catalogue.PetCatalogue;
import com.melrelio.modules.pets.catalogue.PetOption;
import com.melrelio.modules.pets.catalogue.TitleOption;
import com.melrelio.pet.PetDefinition;
import com.melrelio.pet.PetProfile;
import com.melrelio.util.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Campfire;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sittable;

/**
 * Holds per-owner timing and rotation state in memory, so the cooldowns, cached moods and emote
 * positions reset whenever a new instance is created.
 */
public final class PetCosmeticsService {
    private final PetCatalogue catalogue;
    private final PetStore store;
    private final Messages messages;
    /**
     * The last mood computed for each owner, valid only while the matching expiry in
     * moodCachedUntil lies in the future.
     */
    private final Map<UUID, String> moodCache = new HashMap<>();
    private final Map<UUID, Long> moodCachedUntil = new HashMap<>();
    /**
     * Epoch-millisecond times before which ambient particles and memory messages are suppressed
     * for that owner.
     */
    private final Map<UUID, Long> particleCooldowns = new HashMap<>();
    private final Map<UUID, Long> memoryCooldowns = new HashMap<>();
    /**
     * Position in the owner's list of unlocked emotes that nextEmoteId hands out next.
     */
    private final Map<UUID, Integer> emoteCursor = new HashMap<>();

    public PetCosmeticsService(PetCatalogue catalogue, PetStore store, Messages messages) {
        this.catalogue = catalogue;
        this.store = store;
        this.messages = messages;
    }

    public Component nameComponent(PetProfile profile) {
        // The title label passes through Text.stripColors before it is appended, so only the "&8 •
        // &7" prefix sets its colours. A blank titleId adds nothing after the name.
        String title = profile.titleId().isBlank() ? "" : " &8• &7" + Text.stripColors(titleLabel(profile.titleId()));
        return Text.component("&b" + displayName(profile) + title);
    }

    /**
     * Fills each blank field with a random or fixed default and clears any title or cosmetic that
     * is no longer unlocked. It saves the profile only when at least one field changed, so a
     * complete profile causes no write.
     */
    public void applyDefaults(PetProfile profile) {
        if (profile == null) {
            return;
        }
        boolean changed = false;
        if (profile.personalityId().isBlank()) {
            profile.setPersonalityId(randomKey(catalogue.personalities().keySet()));
            changed = true;
        }
        if (profile.homeStyleId().isBlank()) {
            profile.setHomeStyleId(randomKey(catalogue.homeStyles().keySet()));
            changed = true;
        }
        if (profile.travelRecallMode().isBlank()) {
            profile.setTravelRecallMode("behind");
            changed = true;
        }
        if (profile.favoriteBiome().isBlank()) {
            profile.setFavoriteBiome(selectFavoriteBiome(catalogue.definition(profile.definitionId()).orElse(null)));
            changed = true;
        }
        // Clearing a locked cosmetic happens before syncSeasonalCosmetic runs, so the sync step
        // can then choose a seasonal or first-unlocked cosmetic in its place.
        if (!profile.titleId().isBlank() && !profile.hasUnlockedTitle(profile.titleId())) {
            profile.setTitleId("");
            changed = true;
        }
        if (!profile.activeCosmeticId().isBlank() && !profile.hasUnlockedCosmetic(profile.activeCosmeticId())) {
            profile.setActiveCosmeticId("");
            changed = true;
        }
        changed |= syncSeasonalCosmetic(profile);
        if (changed) {
            store.put(profile);
        }
    }

    /**
     * Picks one entry of the definition's biome list uniformly at random and normalizes it. A null
     * definition or an empty list gives "", which the labels treat as "anywhere".
     */
    public String selectFavoriteBiome(PetDefinition definition) {
        if (definition == null || definition.biomeAffinity().isEmpty()) {
            return "";
        }
        List<String> affinity = definition.biomeAffinity();
        return normalize(affinity.get(ThreadLocalRandom.current().nextInt(affinity.size())));
    }

    /**
     * Overwrites every randomised field without checking what was there and hides the favourite
     * biome again. Unlike applyDefaults it never calls store.put.
     */
    public void randomiseNew(PetProfile profile, PetDefinition definition) {
        profile.setPersonalityId(randomKey(catalogue.personalities().keySet()));
        profile.setHomeStyleId(randomKey(catalogue.homeStyles().keySet()));
        profile.setTravelRecallMode("behind");
        profile.setFavoriteBiome(selectFavoriteBiome(definition));
        profile.setFavoriteBiomeDiscovered(false);
    }

    /**
     * Returns true only when it changed activeCosmeticId. An active cosmetic that is in season is
     * kept. Otherwise the first unlocked in-season cosmetic in catalogue order is chosen, which
     * also replaces an out-of-season choice or a blank one. If none is in season and the slot is
     * blank, the first entry of unlockedCosmetics in its own iteration order is used.
     */
    private boolean syncSeasonalCosmetic(PetProfile profile) {
        CosmeticOption active = catalogue.cosmetic(profile.activeCosmeticId());
        if (active != null && active.isInSeason()) {
            return false;
        }
        for (String id : catalogue.cosmetics().keySet()) {
            CosmeticOption option = catalogue.cosmetic(id);
            if (option != null && option.isInSeason() && profile.hasUnlockedCosmetic(id)) {
                if (!id.equals(profile.activeCosmeticId())) {
                    profile.setActiveCosmeticId(id);
                    return true;
                }
                return false;
            }
        }
        if (profile.activeCosmeticId().isBlank() && !profile.unlockedCosmetics().isEmpty()) {
            profile.setActiveCosmeticId(profile.unlockedCosmetics().iterator().next());
            return true;
        }
        return false;
    }

    /**
     * Moves to the next home style in catalogue key order and wraps at the end. With an empty
     * catalogue the fallback is "", because next returns the fallback when there are no options.
     */
    public void cycleHomeStyle(Player player, PetProfile profile) {
        List<String> options = new ArrayList<>(catalogue.homeStyles().keySet());
        profile.setHomeStyleId(next(options, profile.homeStyleId(), options.isEmpty() ? "" : options.get(0)));
        store.put(profile);
        messages.send(player, "pets.style.home-updated", Map.of("style", homeStyleLabel(profile.homeStyleId())));
    }

    /**
     * The leading "" entry makes "no title" part of the cycle. With titles a and b unlocked, the
     * order runs "", a, b and then back to "".
     */
    public void cycleTitle(Player player, PetProfile profile) {
        List<String> options = new ArrayList<>();
        options.add("");
        for (String id : catalogue.titles().keySet()) {
            if (profile.hasUnlockedTitle(id)) {
                options.add(id);
            }
        }
        profile.setTitleId(next(options, profile.titleId(), ""));
        store.put(profile);
        messages.send(player, "pets.style.title-updated", Map.of("title", activeTitleLabel(player, profile)));
    }

    public void cycleCosmetic(Player player, PetProfile profile) {
        List<String> options = new ArrayList<>();
        options.add("");
        for (String id : catalogue.cosmetics().keySet()) {
            if (profile.hasUnlockedCosmetic(id)) {
                options.add(id);
            }
        }
        profile.setActiveCosmeticId(next(options, profile.activeCosmeticId(), ""));
        store.put(profile);
        messages.send(player, "pets.style.cosmetic-updated", Map.of("cosmetic", activeCosmeticLabel(player, profile)));
    }

    /**
     * The order is behind, teleport, home, and it wraps, so "home" goes to "behind". An
     * unrecognised stored mode also goes to "behind", because next returns the first option.
     */
    public void cycleTravel(Player player, PetProfile profile) {
        List<String> options = List.of("behind", "teleport", "home");
        profile.setTravelRecallMode(next(options, profile.travelRecallMode(), "behind"));
        store.put(profile);
        messages.send(player, "pets.style.travel-updated", Map.of("travel", travelLabel(player, profile.travelRecallMode())));
    }

    /**
     * The lock check uses the normalized id, while the locked message shows the prettified raw
     * argument. The unlock check comes before the null-entity check, so a locked emote reports
     * "locked" even when no pet entity is present.
     */
    public boolean performEmote(Player player, PetProfile profile, LivingEntity entity, String emoteId) {
        String id = normalize(emoteId);
        if (!profile.hasUnlockedEmote(id)) {
            messages.send(player, "pets.emote.locked", Map.of("emote", PetCatalogue.prettify(emoteId)));
            return false;
        }
        if (entity == null) {
            messages.send(player, "pets.emote.no-entity");
            return false;
        }
        playEmote(player, profile, entity, id);
        return true;
    }

    /**
     * Rotates through the unlocked emotes in catalogue order with a per-owner cursor. The modulo
     * keeps the cursor usable after the list shrinks: with 3 unlocked and a cursor of 5, it
     * returns index 2 and stores 0. It returns "" and leaves the cursor unchanged when nothing is
     * unlocked.
     */
    public String nextEmoteId(PetProfile profile) {
        List<String> options = new ArrayList<>();
        for (String id : catalogue.emotes().keySet()) {
            if (profile.hasUnlockedEmote(id)) {
                options.add(id);
            }
        }
        if (options.isEmpty()) {
            return "";
        }
        int index = emoteCursor.getOrDefault(profile.ownerId(), 0);
        String emoteId = options.get(index % options.size());
        emoteCursor.put(profile.ownerId(), (index + 1) % options.size());
        return emoteId;
    }

    private void playEmote(Player player, PetProfile profile, LivingEntity entity, String emoteId) {
        // Particles appear at 70% of the entity's height above its feet.
        Location above = entity.getLocation().clone().add(0, entity.getHeight() * 0.7, 0);
        switch (emoteId) {
            case "sit_pretty" -> {
                if (entity instanceof Sittable sittable) {
                    sittable.setSitting(true);
                }
                entity.getWorld().spawnParticle(Particle.HEART, above, 2, 0.2, 0.1, 0.2, 0.01);
            }
            case "spin" -> {
                Location spin = entity.getLocation().clone();
                // Turning the yaw by 180 degrees and teleporting to the same position faces the
                // pet the other way.
                spin.setYaw(spin.getYaw() + 180f);
                entity.teleport(spin);
                entity.getWorld().spawnParticle(Particle.CLOUD, spin.clone().add(0, 0.2, 0), 6, 0.2, 0.05, 0.2, 0.01);
            }
            case "nap" -> {
                if (entity instanceof Sittable sittable) {
                    sittable.setSitting(true);
                }
                entity.getWorld().spawnParticle(Particle.CLOUD, above, 3, 0.15, 0.05, 0.15, 0.01);
            }
            case "happy_jump" -> {
                // The jump applies only on the ground, so repeated emotes cannot push a pet higher
                // in mid-air. Only the Y component is replaced, and the horizontal velocity is
                // kept.
                if (entity.isOnGround()) {
                    entity.setVelocity(entity.getVelocity().setY(0.35));
                }
                entity.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, above, 5, 0.25, 0.12, 0.25, 0.01);
            }
            // An unlocked emote id without its own case still gets a generic particle burst, along
            // with the sound and message below.
            default -> entity.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, above, 4, 0.2, 0.1, 0.2, 0.01);
        }
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.3f);
        messages.send(player, "pets.emote.played", Map.of("emote", emoteLabel(emoteId)));
    }

    /**
     * While the owner's cache entry is fresh, the stored mood is returned regardless of the entity
     * or viewer passed. Without an entity, the owner's position is used. Without any location the
     * mood stays "calm". Checks run in priority order, so a lit campfire nearby wins over weather,
     * darkness or biome.
     */
    public String mood(PetProfile profile, LivingEntity entity, Player viewer) {
        long now = System.currentTimeMillis();
        if (moodCachedUntil.getOrDefault(profile.ownerId(), 0L) > now) {
            return moodCache.getOrDefault(profile.ownerId(), "calm");
        }
        Player owner = viewer != null ? viewer : Bukkit.getPlayer(profile.ownerId());
        Location location = entity != null ? entity.getLocation() : (owner != null ? owner.getLocation() : null);
        String personality = normalize(profile.personalityId());
        String mood = "calm";
        if (location != null && location.getWorld() != null) {
            boolean nearCampfire = isNearCampfire(location);
            // A distance squared of 16 or less means the owner is within 4 blocks. The world check
            // comes first because distance between different worlds is not meaningful.
            boolean nearOwner = owner != null && owner.getWorld().getUID().equals(location.getWorld().getUID()) && owner.getLocation().distanceSquared(location) <= 16.0D;
            boolean favoriteBiome = matchesFavoriteBiome(profile, location);
            boolean dark = location.getBlock().getLightLevel() <= 6;
            long time = location.getWorld().getTime();
            // Night covers ticks 12500 through 23999 and 0 through 999. For example, a time of
            // 13000 or 500 counts as night, and 6000 does not.
            boolean night = time >= 12500L || time < 1000L;
            if (nearCampfire || ("cozy_camp".equals(profile.homeStyleId()) && nearOwner)) {
                mood = "cozy";
            } else if ((location.getWorld().hasStorm() || night || dark) && ("watchful".equals(personality) || "loyal".equals(personality))) {
                mood = "watchful";
            } else if (favoriteBiome && "curious".equals(personality)) {
                mood = "curious";
            } else if (favoriteBiome) {
                mood = "excited";
            } else if (nearOwner) {
                mood = "happy";
            } else if (location.getWorld().hasStorm() || night) {
                mood = "sleepy";
            } else {
                // This is reached only in daytime, without a storm and away from the owner and the
                // favourite biome. A personality of "calm" maps to "cozy" here, and any unknown
                // personality maps to "calm".
                mood = switch (personality) {
                    case "playful" -> "playful";
                    case "curious" -> "curious";
                    case "watchful" -> "watchful";
                    case "calm" -> "cozy";
                    default -> "calm";
                };
            }
        }
        // Cache the result for 20 seconds per owner
        moodCache.put(profile.ownerId(), mood);
        moodCachedUntil.put(profile.ownerId(), now + 20_000L);
        return mood;
    }

    /**
     * Stops early while the owner's cooldown is running, then rolls nextInt(100) against the
     * configured percent. A chance of 25 lets rolls 0 to 24 through. A chance of 0 never spawns,
     * and 100 or more always does. A failed roll sets no cooldown, so the next call rolls again.
     */
    public void maybeAmbientParticle(PetProfile profile, LivingEntity entity, String mood) {
        long now = System.currentTimeMillis();
        if (particleCooldowns.getOrDefault(profile.ownerId(), 0L) > now) {
            return;
        }
        if (ThreadLocalRandom.current().nextInt(100) >= catalogue.settings().ambientParticleChancePercent()) {
            return;
        }
        Particle particle = null;
        CosmeticOption cosmetic = catalogue.cosmetic(profile.activeCosmeticId());
        // A particle from the active cosmetic takes precedence, and the mood-based particle is
        // used only when the cosmetic supplies none.
        if (cosmetic != null) {
            particle = cosmetic.particle();
        }
        if (particle == null) {
            particle = switch (normalize(mood)) {
                case "happy" -> Particle.HEART;
                case "excited", "playful", "curious" -> Particle.HAPPY_VILLAGER;
                case "sleepy" -> Particle.CLOUD;
                case "watchful" -> Particle.END_ROD;
                default -> Particle.COMPOSTER;
            };
        }
        // The height offset is at least half a block, so very short entities still show particles
        // above their base.
        Location center = entity.getLocation().clone().add(0, Math.max(0.5, entity.getHeight() * 0.7), 0);
        entity.getWorld().spawnParticle(particle, center, 2, 0.18, 0.12, 0.18, 0.01);
        particleCooldowns.put(profile.ownerId(), now + catalogue.settings().particleCooldownMs());
    }

    /**
     * Does nothing for a null player or profile, during the cooldown, or when the message path is
     * missing for that player. The cooldown starts only after a message is actually shown.
     */
    public void maybeMemory(Player player, PetProfile profile, String path, Map<String, String> replacements) {
        if (player == null || profile == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (memoryCooldowns.getOrDefault(profile.ownerId(), 0L) > now) {
            return;
        }
        if (!messages.has(player, path)) {
            return;
        }
        Map<String, String> values = new HashMap<>();
        values.put("name", displayName(profile));
        values.put("personality", personalityLabel(profile.personalityId()));
        if (replacements != null) {
            // Caller replacements are merged last, so they can override the default "name" and
            // "personality" values.
            values.putAll(replacements);
        }
        player.sendActionBar(Text.component(messages.text(player, path, values)));
        memoryCooldowns.put(profile.ownerId(), now + catalogue.settings().memoryCooldownMs());
    }

    public boolean matchesFavoriteBiome(PetProfile profile, Location location) {
        // Compares against the biome key without its namespace, so a biome key of minecraft:plains
        // matches a stored "Plains" after normalization.
        return !profile.favoriteBiome().isBlank() && location != null && location.getWorld() != null
                && normalize(profile.favoriteBiome()).equals(normalize(location.getBlock().getBiome().getKey().getKey()));
    }

    /**
     * Scans a square of side 2*radius+1 around the block at the location, one layer below to one
     * layer above. A radius of 2 checks 75 blocks. A negative radius checks none. Only a lit
     * campfire or soul campfire counts.
     */
    public boolean isNearCampfire(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        int radius = catalogue.settings().campfireSearchRadius();
        Block origin = location.getBlock();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    Block block = origin.getRelative(dx, dy, dz);
                    Material type = block.getType();
                    if ((type == Material.CAMPFIRE || type == Material.SOUL_CAMPFIRE) && block.getBlockData() instanceof Campfire campfire && campfire.isLit()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public String displayName(PetProfile profile) {
        String name = profile.customName();
        // A null or blank custom name falls back to the definition's default name, and then to
        // "Pet" when the definition is unknown.
        return name == null || name.isBlank() ? defaultName(profile) : name;
    }

    public String defaultName(PetProfile profile) {
        return catalogue.definition(profile.definitionId()).map(PetDefinition::defaultName).orElse("Pet");
    }

    public String definitionLabel(String definitionId) {
        return catalogue.definition(definitionId).map(PetDefinition::displayName).orElse(PetCatalogue.prettify(definitionId));
    }

    public String personalityLabel(String id) {
        PetOption option = catalogue.personality(id);
        return option == null ? PetCatalogue.prettify(id) : option.displayName();
    }

    public String homeStyleLabel(String id) {
        PetOption option = catalogue.homeStyle(id);
        return option == null ? PetCatalogue.prettify(id) : option.displayName();
    }

    public String titleLabel(String id) {
        TitleOption option = catalogue.title(id);
        return option == null ? PetCatalogue.prettify(id) : option.displayName();
    }

    public String emoteLabel(String id) {
        EmoteOption option = catalogue.emote(id);
        return option == null ? PetCatalogue.prettify(id) : option.displayName();
    }

    public String cosmeticLabel(String id) {
        CosmeticOption option = catalogue.cosmetic(id);
        return option == null ? PetCatalogue.prettify(id) : option.displayName();
    }

    /**
     * Finds a gift whose keepsakeId matches after normalization and uses that gift's display name.
     * When no gift matches, the prettified raw id is returned. A blank id gives "".
     */
    public String keepsakeLabel(String id) {
        String normalized = normalize(id);
        if (normalized.isBlank()) {
            return "";
        }
        for (GiftOption gift : catalogue.gifts().values()) {
            if (normalized.equals(normalize(gift.keepsakeId()))) {
                return gift.displayName();
            }
        }
        return PetCatalogue.prettify(id);
    }

    public String moodLabel(Player player, String moodId) {
        return messages.text(player, "pets.moods." + normalize(moodId));
    }

    public String travelLabel(Player player, String recallMode) {
        // A blank mode reads as "behind", which matches the default that applyDefaults sets.
        return messages.text(player, "pets.travel." + normalize(recallMode.isBlank() ? "behind" : recallMode));
    }

    public String activeTitleLabel(Player player, PetProfile profile) {
        return profile.titleId().isBlank() ? messages.text(player, "pets.generic.none") : titleLabel(profile.titleId());
    }

    public String activeCosmeticLabel(Player player, PetProfile profile) {
        return profile.activeCosmeticId().isBlank() ? messages.text(player, "pets.generic.none") : cosmeticLabel(profile.activeCosmeticId());
    }

    /**
     * A blank biome means the pet has no preference. A biome the pet has not yet revealed is
     * hidden behind the "undiscovered" text.
     */
    public String favoriteBiomeLabel(Player player, PetProfile profile) {
        if (profile.favoriteBiome().isBlank()) {
            return messages.text(player, "pets.generic.anywhere");
        }
        if (!profile.favoriteBiomeDiscovered()) {
            return messages.text(player, "pets.generic.undiscovered");
        }
        return PetCatalogue.prettify(profile.favoriteBiome());
    }

    /**
     * Shows at most max labels, with a minimum of one, and appends the count that is not shown.
     * With five keepsakes and max 3 the result is "a, b, c (+2)". A max of 0 still shows one
     * label.
     */
    public String keepsakeSummary(Player player, PetProfile profile, int max) {
        if (profile.keepsakes().isEmpty()) {
            return messages.text(player, "pets.generic.none");
        }
        List<String> labels = new ArrayList<>();
        int shown = 0;
        for (String id : profile.keepsakes()) {
            if (shown >= Math.max(1, max)) {
                break;
            }
            labels.add(keepsakeLabel(id));
            shown++;
        }
        int remaining = profile.keepsakes().size() - labels.size();
        String joined = String.join(", ", labels);
        return remaining > 0 ? joined + " (+" + remaining + ")" : joined;
    }

    /**
     * Lists every unlocked emote in the profile's set order, with "-" when there are none.
     */
    public String unlockedEmoteSummary(PetProfile profile) {
        if (profile.unlockedEmotes().isEmpty()) {
            return "-";
        }
        List<String> names = new ArrayList<>();
        for (String id : profile.unlockedEmotes()) {
            names.add(emoteLabel(id));
        }
        return String.join(", ", names);
    }

    /**
     * Copies the set into a list to pick uniformly by index, and returns "" for an empty set.
     */
    private String randomKey(Set<String> keys) {
        if (keys.isEmpty()) {
            return "";
        }
        List<String> list = new ArrayList<>(keys);
        return list.get(ThreadLocalRandom.current().nextInt(list.size()));
    }

    /**
     * The current value is normalized before it is looked up, so stored ids must already be
     * lower-case to be found. If the current value is missing from the options, the first option
     * is returned. Otherwise the next one is returned, wrapping: options ["", a, b] with current
     * "b" gives "".
     */
    private String next(List<String> options, String current, String fallback) {
        if (options == null || options.isEmpty()) {
            return fallback;
        }
        int index = options.indexOf(normalize(current));
        if (index < 0) {
            return options.get(0);
        }
        return options.get((index + 1) % options.size());
    }

    /**
     * Null becomes "", so callers can compare or look up ids without separate null checks.
     */
    private static String normalize(String input) {
        return input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
    }
}
