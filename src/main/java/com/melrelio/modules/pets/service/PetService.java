/*
 * Runs the pet system for players. Players adopt pets from catalogue definitions, switch between
 * the pets they own, change modes, send pets home and apply cosmetics and gifts. Every action
 * finds a profile in the shared PetStore, changes it, asks the spawner or lifecycle service to
 * make the world match, and writes it back with store.put. A repeating tick works out each
 * profile's desired runtime state from its active flag, owner and home, then spawns, despawns or
 * steers the entity to match. Plugin chunk tickets keep a caged pet's home chunks loaded and are
 * removed whenever the pet leaves cage mode or stops existing as an entity. start must run before
 * the tick works, and stop cancels the tasks, despawns every pet and saves.
 */
package com.melrelio.modules.pets.service;

import com.melrelio.MelreLioPlugin;
import com.melrelio.config.Messages;
import com.melrelio.modules.pets.PetMenu;
import com.melrelio.modules.pets.PetRepository;
import com.melrelio.modules.pets.PetStore;
import com.melrelio.modules.pets.catalogue.GiftOption;
import com.melrelio.modules.pets.catalogue.PetCatalogue;
import com.melrelio.pet.PetDefinition;
import com.melrelio.pet.PetMode;
import com.melrelio.pet.PetProfile;
import com.melrelio.pet.PetRuntimeState;
import com.melrelio.pet.PetSupportProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * The pet feature root: a facade that wires every focused collaborator
 * together. Command handlers and the menu talk to this class, which delegates to
 * the storage, lifecycle, spawning, behaviour, bond, cosmetic and home services.
 *
 * Players can own several named pets but only one is active at a time; switching
 * parks the previous pet in its home or despawns it.
 */
public final class PetService {

    private final MelreLioPlugin plugin;
    private final Messages messages;
    private final PetCatalogue catalogue;
    /**
     * The same store instance is handed to the lifecycle, bond and cosmetics services in the
     * constructor.
     */
    private final PetStore store;
    private final PetKeys keys;
    private final PetLifecycleService lifecycle;
    private final PetSpawner spawner;
    private final PetBehaviorService behavior;
    private final PetBondService bond;
    private final PetCosmeticsService cosmetics;
    private final PetHomeService homes;

    /**
     * Handles for the repeating tasks, kept so stop can cancel them; both are null before start
     * and after stop.
     */
    private BukkitTask tickTask;
    private BukkitTask sweepTask;

    /**
     * Construction order follows the dependencies: keys and store come before lifecycle, and
     * lifecycle comes before the spawner that needs it.
     */
    public PetService(MelreLioPlugin plugin, PetCatalogue catalogue) {
        this.plugin = plugin;
        this.messages = plugin.messages();
        this.catalogue = catalogue;
        this.store = new PetRepository(plugin);
        this.keys = new PetKeys(plugin);
        this.lifecycle = new PetLifecycleService(keys, store);
        this.spawner = new PetSpawner(keys, catalogue, lifecycle);
        this.behavior = new PetBehaviorService();
        this.bond = new PetBondService(catalogue, store, messages);
        this.cosmetics = new PetCosmeticsService(catalogue, store, messages);
        this.homes = new PetHomeService(plugin, catalogue, messages);

        // Wired after both objects exist, so the spawner gets pet names through the cosmetics
        // service instead of building them itself.
        this.spawner.setNameProvider(cosmetics::nameComponent);
    }

    public void start() {
        // Profiles must be loaded before the tick and sweeps are scheduled, or the first runs
        // would see an empty store.
        store.load();
        long interval = catalogue.settings().tickIntervalTicks();
        // The first tick comes after 20 ticks, which is one second at the normal 20 ticks per
        // second; later ticks repeat every tickIntervalTicks.
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, interval);
        // One early sweep shortly after startup, then a sweep every minute.
        Bukkit.getScheduler().runTaskLater(plugin, lifecycle::sweep, 40L);
        // 20 × 60 = 1200 ticks, so the regular sweep starts one minute after startup and repeats
        // each minute.
        sweepTask = Bukkit.getScheduler().runTaskTimer(plugin, lifecycle::sweep, 20L * 60L, 20L * 60L);
        if (catalogue.settings().spawnStoredPetsOnStartup()) {
            // At 60 ticks this runs after the first tick (20) and the early sweep (40), so stale
            // entities are swept before stored pets are spawned.
            Bukkit.getScheduler().runTaskLater(plugin, this::spawnAllStored, 60L);
        }
    }

    public void stop() {
        // The tasks are cancelled first so a tick cannot respawn pets while the loop below
        // despawns them.
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        if (sweepTask != null) {
            sweepTask.cancel();
            sweepTask = null;
        }
        for (PetProfile profile : store.all()) {
            // Plugin chunk tickets outlive the entity, so they are dropped for every profile
            // before it is despawned.
            clearChunkTickets(profile);
            lifecycle.despawnProfile(profile);
            // The offline state is set on every profile so the save below records each pet as
            // despawned.
            profile.setRuntimeState(PetRuntimeState.DESPAWNED_OFFLINE);
        }
        store.save();
    }

    public void save() {
        store.save();
    }

    // ── Player lifecycle ──────────────────────────────────────────────────────

    public void handleJoin(Player player) {
        if (player == null) {
            return;
        }
        // Each of the joining player's pets is marked for respawn; the next tick recomputes the
        // real state through desiredState and spawns what is needed.
        for (PetProfile profile : store.all(player.getUniqueId())) {
            cosmetics.applyDefaults(profile);
            bond.applyProgressionUnlocks(profile, player, false);
            profile.setRuntimeState(PetRuntimeState.PENDING_RESPAWN);
            store.put(profile);
        }
        // The sweep is delayed 40 ticks so it runs after the player has fully joined.
        Bukkit.getScheduler().runTaskLater(plugin, lifecycle::sweep, 40L);
    }

    public void handleQuit(Player player) {
        if (player == null) {
            return;
        }
        UUID owner = player.getUniqueId();
        // Any half-made home selection (pos1/pos2) is discarded when the owner leaves.
        homes.clearSelection(owner);
        for (PetProfile profile : store.all(owner)) {
            // A pet is parked only if the setting allows it and the pet has a home; otherwise it
            // is fully despawned and its entity id cleared.
            if (catalogue.settings().parkInHomeOnQuit() && profile.home() != null) {
                parkInHome(profile);
            } else {
                lifecycle.despawnProfile(profile);
                clearChunkTickets(profile);
                profile.setEntityId("");
                profile.setRuntimeState(PetRuntimeState.DESPAWNED_OFFLINE);
            }
            store.put(profile);
        }
        // Saved at once so quit-time state is on disk even if the server stops before the next
        // save.
        store.save();
    }

    public void handleWorldChange(Player player) {
        // Only the active pet follows its owner across worlds. It is despawned here and the next
        // tick respawns it near the owner in the new world.
        PetProfile profile = store.active(player.getUniqueId());
        if (profile == null) {
            return;
        }
        lifecycle.despawnProfile(profile);
        profile.setRuntimeState(PetRuntimeState.PENDING_RESPAWN);
        store.put(profile);
    }

    public void handleTeleport(Player player, Location destination) {
        PetProfile profile = store.active(player.getUniqueId());
        // Only an active pet in FOLLOW mode reacts to teleports; staying and caged pets stay where
        // they are.
        if (profile == null || profile.mode() != PetMode.FOLLOW) {
            return;
        }
        // applyDefaults runs before travelRecallMode is read.
        cosmetics.applyDefaults(profile);
        // With recall mode "home" the pet goes to its home centre and switches to CAGE. If the
        // home world is not loaded, center gives no location and it falls through to following the
        // owner instead.
        if ("home".equals(profile.travelRecallMode()) && profile.home() != null) {
            World world = Bukkit.getWorld(profile.home().world());
            Location home = profile.home().center(world);
            if (world != null && home != null) {
                // The spawn call is passed CAGE directly because the profile's mode is only set on
                // the next line.
                spawner.spawn(profile, home, PetMode.CAGE);
                profile.setMode(PetMode.CAGE);
                store.put(profile);
                bond.awardTravel(player, profile);
                return;
            }
        }
        spawner.spawn(profile, destination, PetMode.FOLLOW);
        store.put(profile);
        bond.awardTravel(player, profile);
    }

    /**
     * Reconciles the chunk's pets on the next tick rather than during the load
     * event itself.
     */
    public void handleChunkLoad(Chunk chunk) {
        // Skipped when the setting is off. When it is on, reconciliation is deferred to the next
        // server tick.
        if (catalogue.settings().duplicateCleanupOnChunkLoad() && chunk != null) {
            Bukkit.getScheduler().runTask(plugin, () -> lifecycle.reconcileChunk(chunk));
        }
    }

    public void handleInteract(Player player, Entity target) {
        // keys.ownerId yields null for entities that are not pets, so this one check rejects both
        // strangers' pets and ordinary entities.
        UUID owner = keys.ownerId(target);
        if (owner == null || !owner.equals(player.getUniqueId())) {
            return;
        }
        PetProfile profile = profileFor(target);
        if (profile == null) {
            return;
        }
        bond.awardInteraction(player, profile);
        // A greeting memory may be recorded with the pet's display name as a placeholder before
        // the menu opens.
        cosmetics.maybeMemory(player, profile, "pets.memory.greeting",
                Map.of("name", cosmetics.displayName(profile)));
        openMenu(player);
    }

    /** Whether {@code entity} is one of this plugin's pets. */
    public boolean isPet(Entity entity) {
        return keys.isPet(entity);
    }

    // ── Adoption & slots ──────────────────────────────────────────────────────

    public int slotLimit(Player player) {
        // A null player gets the configured default without any permission probing.
        if (player == null) {
            return catalogue.settings().defaultSlots();
        }
        // Slot permissions are named melrelio.slots.<count>. SlotLimits decides which counts to
        // probe, given the default and the configured scan bound.
        return SlotLimits.resolve(catalogue.settings().defaultSlots(), catalogue.settings().maxSlotScan(),
                count -> player.hasPermission("melrelio.slots." + count));
    }

    public int ownedCount(Player player) {
        // A null player counts as owning nothing.
        return player == null ? 0 : store.count(player.getUniqueId());
    }

    /**
     * Checks run in a fixed order and the first failure's message key is returned; an empty result
     * means adoption is allowed.
     */
    public Optional<String> adoptionIssue(Player player, String definitionId) {
        PetDefinition definition = catalogue.definition(definitionId).orElse(null);
        if (definition == null) {
            return Optional.of("pets.adopt.unavailable");
        }
        if (!definition.enabled()) {
            return Optional.of("pets.adopt.disabled");
        }
        // A blank permission string means the definition needs no permission.
        if (!definition.permission().isBlank() && !player.hasPermission(definition.permission())) {
            return Optional.of("pets.adopt.no-permission");
        }
        // The check uses >=, so an owner of 3 pets with a limit of 3 is refused and the new pet
        // never pushes the count over the limit.
        if (store.count(player.getUniqueId()) >= slotLimit(player)) {
            return Optional.of("pets.adopt.slots-full");
        }
        return Optional.empty();
    }

    public boolean adopt(Player player, String definitionId) {
        Optional<String> issue = adoptionIssue(player, definitionId);
        if (issue.isPresent()) {
            // The owned and limit placeholders are sent for every failure key, not only
            // slots-full, so any of those messages can use them.
            messages.send(player, issue.get(), Map.of(
                    "owned", Integer.toString(ownedCount(player)),
                    "limit", Integer.toString(slotLimit(player))));
            return false;
        }
        // adoptionIssue has just confirmed the definition exists, so orElseThrow is not expected
        // to fire here.
        PetDefinition definition = catalogue.definition(definitionId).orElseThrow();
        // Cost entries are run as console commands, with both {player} and %player% replaced by
        // the adopter's name.
        for (String command : definition.cost()) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                    command.replace("{player}", player.getName()).replace("%player%", player.getName()));
        }
        // The new profile starts at the player's current location, then gets randomised cosmetics
        // and any progression unlocks before it is activated.
        PetProfile profile = PetProfile.createNew(player.getUniqueId(), definition.id(),
                definition.defaultName(), player.getLocation());
        cosmetics.randomiseNew(profile, definition);
        bond.applyProgressionUnlocks(profile, player, false);
        activate(player, profile);
        messages.send(player, "pets.adopt.success", Map.of(
                "name", cosmetics.displayName(profile),
                "personality", cosmetics.personalityLabel(profile.personalityId()),
                "owned", Integer.toString(ownedCount(player)),
                "limit", Integer.toString(slotLimit(player))));
        return true;
    }

    /**
     * Makes profile the owner's single active pet and spawns it at the owner. Calling it with the
     * already active pet skips the parking branch and simply respawns it.
     */
    private void activate(Player player, PetProfile profile) {
        PetProfile previous = store.active(player.getUniqueId());
        if (previous != null && !previous.petId().equals(profile.petId())) {
            // The outgoing pet's live position is copied into its profile first, so parking or a
            // later respawn starts from where it actually stood.
            LivingEntity old = lifecycle.findEntity(previous);
            if (old != null) {
                previous.updateLocation(old.getLocation());
            }
            // The flag is cleared before parking so desiredState treats this pet as an inactive
            // pet from now on.
            previous.setActive(false);
            store.put(previous);
            parkOrDespawnInactive(previous);
        }
        profile.setActive(true);
        store.put(profile);
        // The store's active pointer and the profile's own active flag are both updated; tick
        // reads the flag, while store.active reads the pointer.
        store.setActive(profile.ownerId(), profile.petId());
        spawner.spawn(profile, player.getLocation(), profile.mode());
        store.put(profile);
    }

    // ── Switching, renaming, modes, teleportation ────────────────────────────

    public boolean switchPet(Player player, String petId) {
        // The requested id is trimmed and lower-cased with the root locale, so " Rex " matches a
        // stored id "rex" and a null argument matches nothing.
        String wanted = petId == null ? "" : petId.trim().toLowerCase(Locale.ROOT);
        PetProfile target = store.all(player.getUniqueId()).stream()
                .filter(profile -> profile.petId().equals(wanted))
                .findFirst().orElse(null);
        if (target == null) {
            messages.send(player, "pets.switch.invalid");
            return false;
        }
        // Selecting the pet that is already active reports success without respawning it.
        if (target.active()) {
            messages.send(player, "pets.switch.success", Map.of("name", cosmetics.displayName(target)));
            return true;
        }
        activate(player, target);
        messages.send(player, "pets.switch.success", Map.of("name", cosmetics.displayName(target)));
        return true;
    }

    public boolean release(Player player) {
        PetProfile profile = store.active(player.getUniqueId());
        if (profile == null) {
            messages.send(player, "pets.none-owned");
            return false;
        }
        // The entity and tickets go before the profile is removed, while its home and entity data
        // are still available.
        lifecycle.despawnProfile(profile);
        clearChunkTickets(profile);
        store.remove(profile.ownerId(), profile.petId());
        homes.clearSelection(profile.ownerId());

        Collection<PetProfile> remaining = store.all(player.getUniqueId());
        if (!remaining.isEmpty()) {
            // The replacement is whichever profile the store's collection yields first. It is
            // activated through the store pointer and its flag, then spawned at the owner.
            PetProfile next = remaining.iterator().next();
            store.setActive(player.getUniqueId(), next.petId());
            next.setActive(true);
            store.put(next);
            spawner.spawn(next, player.getLocation(), next.mode());
            messages.send(player, "pets.release.next", Map.of("name", cosmetics.displayName(next)));
        } else {
            messages.send(player, "pets.release.done");
        }
        store.save();
        return true;
    }

    public boolean rename(Player player, String name) {
        PetProfile profile = store.active(player.getUniqueId());
        if (profile == null) {
            messages.send(player, "pets.none-owned");
            return false;
        }
        cosmetics.applyDefaults(profile);
        // A null name is treated like an empty one. Whitespace is trimmed before both the empty
        // check and the length check.
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) {
            messages.send(player, "pets.rename.empty");
            return false;
        }
        int max = catalogue.settings().renameMaxLength();
        // The check is strict, so with a maximum of 16 a 16-character name passes and a
        // 17-character one is refused.
        if (trimmed.length() > max) {
            messages.send(player, "pets.rename.too-long", Map.of("max", Integer.toString(max)));
            return false;
        }
        // Worked out before the name is overwritten: the rename bonus is awarded only when the old
        // name was blank or matched the default name (ignoring case), so later renames earn
        // nothing.
        boolean firstMeaningful = profile.customName().isBlank()
                || profile.customName().equalsIgnoreCase(cosmetics.defaultName(profile));
        profile.setCustomName(trimmed);
        store.put(profile);
        LivingEntity entity = lifecycle.findEntity(profile);
        if (entity != null) {
            // A live entity gets its meta reapplied so the new name shows without a respawn.
            spawner.applyMeta(entity, profile);
        }
        if (firstMeaningful) {
            bond.awardRename(player, profile);
        }
        messages.send(player, "pets.rename.done", Map.of("name", trimmed));
        return true;
    }

    public boolean setMode(Player player, PetMode mode) {
        PetProfile profile = store.active(player.getUniqueId());
        if (profile == null) {
            messages.send(player, "pets.none-owned");
            return false;
        }
        cosmetics.applyDefaults(profile);
        // CAGE needs a saved home. The mode is left unchanged if there is none.
        if (mode == PetMode.CAGE && profile.home() == null) {
            messages.send(player, "pets.mode.home-required");
            return false;
        }
        // The mode is stored before teleportHome runs, because teleportHome looks the profile up
        // again through store.active.
        profile.setMode(mode);
        store.put(profile);
        if (mode == PetMode.CAGE) {
            // announce is false so the player gets only the mode-changed message below, not a
            // separate teleport message too.
            teleportHome(player, false);
        } else {
            spawner.spawn(profile, player.getLocation(), mode);
        }
        // Tickets follow the new mode: they are refreshed for CAGE and cleared for FOLLOW and
        // STAY.
        clearOrRefreshTickets(profile);
        LivingEntity entity = lifecycle.findEntity(profile);
        if (entity != null) {
            spawner.applyStance(entity, profile.mode(), support(profile));
        }
        // The switch covers all three modes, so every mode gets its own message key for the label.
        String label = messages.text(player, switch (mode) {
            case FOLLOW -> "pets.mode.follow";
            case STAY -> "pets.mode.stay";
            case CAGE -> "pets.mode.cage";
        });
        bond.awardInteraction(player, profile);
        messages.send(player, "pets.mode.changed", Map.of("mode", label));
        return true;
    }

    public boolean teleportToPlayer(Player player) {
        PetProfile profile = store.active(player.getUniqueId());
        if (profile == null) {
            messages.send(player, "pets.none-owned");
            return false;
        }
        cosmetics.applyDefaults(profile);
        // The pet is respawned at the owner in its current mode, so a STAY pet becomes a staying
        // pet at the owner's spot.
        spawner.spawn(profile, player.getLocation(), profile.mode());
        store.put(profile);
        bond.awardInteraction(player, profile);
        messages.send(player, "pets.teleport.to-you");
        return true;
    }

    public boolean teleportHome(Player player, boolean announce) {
        PetProfile profile = store.active(player.getUniqueId());
        if (profile == null) {
            messages.send(player, "pets.none-owned");
            return false;
        }
        cosmetics.applyDefaults(profile);
        if (profile.home() == null) {
            messages.send(player, "pets.home.not-set");
            return false;
        }
        World world = Bukkit.getWorld(profile.home().world());
        // center is asked for a location even when the world lookup failed; both results are
        // checked together on the next line.
        Location target = profile.home().center(world);
        if (world == null || target == null) {
            messages.send(player, "pets.home.world-unloaded");
            return false;
        }
        // The pet is spawned caged at the home centre and the mode is saved as CAGE, so any
        // successful recall home switches the pet into cage mode.
        spawner.spawn(profile, target, PetMode.CAGE);
        profile.setMode(PetMode.CAGE);
        store.put(profile);
        // Tickets are refreshed only after the profile is stored, once it is known to be caged at
        // home.
        refreshChunkTickets(profile);
        bond.awardHome(player, profile);
        if (announce) {
            messages.send(player, "pets.teleport.to-home");
        }
        return true;
    }

    public void setPos1(Player player) {
        homes.setPos1(player);
    }

    public void setPos2(Player player) {
        homes.setPos2(player);
    }

    public boolean saveHome(Player player) {
        PetProfile profile = store.active(player.getUniqueId());
        if (profile == null) {
            messages.send(player, "pets.none-owned");
            return false;
        }
        // The profile is stored only when the home service reports the home was saved.
        if (homes.saveHome(player, profile)) {
            store.put(profile);
            return true;
        }
        return false;
    }

    public boolean emote(Player player, String emoteId) {
        PetProfile profile = store.active(player.getUniqueId());
        if (profile == null) {
            messages.send(player, "pets.none-owned");
            return false;
        }
        cosmetics.applyDefaults(profile);
        LivingEntity entity = lifecycle.findEntity(profile);
        // With no live entity the pet is spawned first. The emote then always has an entity,
        // unless spawning itself returned none.
        if (entity == null) {
            entity = spawner.spawn(profile, preferredSpawn(profile, storedOwner(profile)), profile.mode());
        }
        return cosmetics.performEmote(player, profile, entity, emoteId);
    }

    public boolean emoteNext(Player player) {
        PetProfile profile = store.active(player.getUniqueId());
        if (profile == null) {
            messages.send(player, "pets.none-owned");
            return false;
        }
        cosmetics.applyDefaults(profile);
        String next = cosmetics.nextEmoteId(profile);
        // A blank id from nextEmoteId means no emote is unlocked to cycle to.
        if (next.isBlank()) {
            messages.send(player, "pets.emote.none");
            return false;
        }
        return emote(player, next);
    }

    // ── Cosmetics ──────────────────────────────────────────────────────────────

    public void cycleHomeStyle(Player player) {
        withActive(player, profile -> cosmetics.cycleHomeStyle(player, profile));
    }

    public void cycleTitle(Player player) {
        withActive(player, profile -> {
            cosmetics.cycleTitle(player, profile);
            // The live entity's meta is reapplied after the title changes so the visible name
            // updates at once.
            LivingEntity entity = lifecycle.findEntity(profile);
            if (entity != null) {
                spawner.applyMeta(entity, profile);
            }
        });
    }

    public void cycleCosmetic(Player player) {
        withActive(player, profile -> cosmetics.cycleCosmetic(player, profile));
    }

    public void cycleTravel(Player player) {
        withActive(player, profile -> cosmetics.cycleTravel(player, profile));
    }

    /**
     * Shared guard for the cycle actions: it reports when there is no active pet and runs
     * applyDefaults before the action sees the profile.
     */
    private void withActive(Player player, Consumer<PetProfile> action) {
        PetProfile profile = store.active(player.getUniqueId());
        if (profile == null) {
            messages.send(player, "pets.none-owned");
            return;
        }
        cosmetics.applyDefaults(profile);
        action.accept(profile);
    }

    /** Sends the info readout for the active pet. */
    public void sendInfo(Player player) {
        PetProfile profile = store.active(player.getUniqueId());
        if (profile == null) {
            messages.send(player, "pets.info.none");
            return;
        }
        cosmetics.applyDefaults(profile);
        // The entity may be null when the pet is not spawned; the same lookup feeds the mood
        // calculation.
        LivingEntity entity = lifecycle.findEntity(profile);
        String mood = cosmetics.mood(profile, entity, player);

        messages.send(player, "pets.info.header", Map.of("name", cosmetics.displayName(profile)));
        messages.send(player, "pets.info.type",
                Map.of("type", cosmetics.definitionLabel(profile.definitionId())));
        messages.send(player, "pets.info.personality",
                Map.of("personality", cosmetics.personalityLabel(profile.personalityId())));
        messages.send(player, "pets.info.mood",
                Map.of("mood", cosmetics.moodLabel(player, mood)));
        // Shows the raw bond points beside the display name of the current bond tier.
        messages.send(player, "pets.info.bond",
                Map.of("bond", Integer.toString(profile.bondPoints()),
                        "level", bond.currentTier(profile).displayName()));
        messages.send(player, "pets.info.days", Map.of("days", Long.toString(daysTogether(profile))));
        messages.send(player, "pets.info.home-style",
                Map.of("style", cosmetics.homeStyleLabel(profile.homeStyleId())));
        messages.send(player, "pets.info.biome",
                Map.of("biome", cosmetics.favoriteBiomeLabel(player, profile)));
        messages.send(player, "pets.info.title",
                Map.of("title", cosmetics.activeTitleLabel(player, profile)));
        messages.send(player, "pets.info.mode",
                Map.of("mode", runtimeLabel(player, profile.runtimeState())));
        // The keepsake summary is given a limit of 3.
        messages.send(player, "pets.info.keepsakes",
                Map.of("keepsakes", cosmetics.keepsakeSummary(player, profile, 3)));
        if (profile.home() != null) {
            messages.send(player, "pets.info.home",
                    Map.of("home", profile.home().describe()));
        }
    }

    public void openMenu(Player player) {
        // A fresh menu is built for each call, bound to this service.
        new PetMenu(this, player).open(player);
    }

    // ── Debug & admin ─────────────────────────────────────────────────────────

    public void debugSummary(CommandSender sender) {
        // profiles counts every stored pet, while loaded counts the pet entities the lifecycle
        // service can see, so a gap shows pets that are not spawned.
        messages.send(sender, "pets.debug.summary", Map.of(
                "profiles", Integer.toString(store.all().size()),
                "loaded", Integer.toString(lifecycle.loadedPetCount())));
        for (Map.Entry<String, Integer> entry : lifecycle.worldCounts().entrySet()) {
            messages.send(sender, "pets.debug.world", Map.of(
                    "world", entry.getKey(),
                    "count", Integer.toString(entry.getValue())));
        }
    }

    public void cleanup(CommandSender sender) {
        // The sweep's removal count is reported. Afterwards every profile drops its entity id and
        // is marked for respawn, so the next tick respawns whatever its state requires.
        int removed = lifecycle.sweep();
        for (PetProfile profile : store.all()) {
            profile.setEntityId("");
            profile.setRuntimeState(PetRuntimeState.PENDING_RESPAWN);
        }
        messages.send(sender, "pets.cleanup.done", Map.of("count", Integer.toString(removed)));
    }

    public boolean forceRemove(CommandSender sender, String targetName) {
        Player target = Bukkit.getPlayerExact(targetName);
        // An exact online name is tried first, then a case-insensitive scan of known offline
        // players.
        UUID owner = target != null ? target.getUniqueId() : resolveOfflineId(targetName);
        if (owner == null) {
            messages.send(sender, "pets.admin.player-not-found", Map.of("player", targetName));
            return false;
        }
        PetProfile active = store.active(owner);
        // The owner must have an active pet; an owner whose store has no active pointer is
        // reported as having none.
        if (active == null) {
            messages.send(sender, "pets.admin.none", Map.of("player", targetName));
            return false;
        }
        lifecycle.despawnOwner(owner);
        // Iterates a copy so removing entries from the store cannot disturb the loop over the
        // owner's pets.
        for (PetProfile profile : new ArrayList<>(store.all(owner))) {
            clearChunkTickets(profile);
            store.remove(owner, profile.petId());
        }
        homes.clearSelection(owner);
        store.save();
        messages.send(sender, "pets.admin.removed", Map.of("player", targetName));
        if (target != null && target.isOnline()) {
            messages.send(target, "pets.admin.notify");
        }
        return true;
    }

    // ── Roam/cage tick ───────────────────────────────────────────────────────

    private void tick() {
        // For each stored pet: work out the desired state, then either despawn it or make sure
        // exactly one entity exists and apply the behaviour for that state.
        for (PetProfile profile : store.all()) {
            cosmetics.applyDefaults(profile);
            Player owner = Bukkit.getPlayer(profile.ownerId());
            PetRuntimeState desired = desiredState(profile, owner);
            // The state is recorded before any world work, so even a pet that cannot be spawned
            // this tick stores its intended state.
            profile.setRuntimeState(desired);

            LivingEntity entity = lifecycle.findEntity(profile);

            if (!desired.requiresEntity()) {
                if (entity != null) {
                    // Before despawning, the pet's last live position is copied into the profile
                    // so a later respawn starts there.
                    profile.updateLocation(entity.getLocation());
                }
                lifecycle.despawnProfile(profile);
                clearChunkTickets(profile);
                store.put(profile);
                continue;
            }

            // The entity is missing but must exist. Only (re)spawn when the owner is
            // online, home chunks are kept loaded, or the target chunk is loaded.
            if (entity == null) {
                Location target = spawnTarget(profile, owner, desired);
                if (!canSpawnAt(profile, owner, target)) {
                    store.put(profile);
                    continue;
                }
                entity = spawner.spawn(profile, target, spawnMode(desired, profile));
            }
            // The spawner may still produce no entity, so the pet waits until a later tick.
            if (entity == null) {
                store.put(profile);
                continue;
            }
            // The entity just found or spawned is kept, and any other entity for the same pet is
            // removed.
            lifecycle.removeDuplicates(profile, entity.getUniqueId());
            spawner.applyMeta(entity, profile);
            PetSupportProfile support = support(profile);

            switch (desired) {
                // A pending respawn is handled like following and then rewritten to FOLLOWING, so
                // it lasts at most one tick once an entity exists.
                case FOLLOWING, PENDING_RESPAWN -> {
                    clearChunkTickets(profile);
                    spawner.applyStance(entity, PetMode.FOLLOW, support);
                    behavior.tickFollow(owner, entity, support,
                            catalogue.settings().followTeleportDistance(),
                            catalogue.settings().followCatchupDistance());
                    profile.setRuntimeState(PetRuntimeState.FOLLOWING);
                }
                case STAYING -> {
                    clearChunkTickets(profile);
                    spawner.applyStance(entity, PetMode.STAY, support);
                    behavior.tickStay(profile, entity, support);
                }
                case CAGED_ACTIVE -> {
                    // Caged pets refresh their home tickets every tick; following and staying pets
                    // clear theirs.
                    refreshChunkTickets(profile);
                    spawner.applyStance(entity, PetMode.CAGE, support);
                    behavior.tickHome(profile, entity, support);
                }
                default -> {
                    lifecycle.despawnProfile(profile);
                    clearChunkTickets(profile);
                }
            }

            // The owner-based hooks in ambient run only for the active pet with its owner online.
            if (profile.active() && owner != null) {
                ambient(owner, profile, entity);
            } else {
                // Inactive pets, or pets whose owner is offline, still show ambient particles.
                cosmetics.maybeAmbientParticle(profile, entity, cosmetics.mood(profile, entity, owner));
            }
            // The stored location follows the entity every tick, so storedLocation later returns
            // the pet's latest position.
            profile.updateLocation(entity.getLocation());
            store.put(profile);
        }
    }

    /** Proximity, home, biome-discovery, ambient-particle and campfire hooks. */
    private void ambient(Player owner, PetProfile profile, LivingEntity entity) {
        // 64.0 is 8 blocks squared.
        if (near(owner, entity, 64.0D)) {
            bond.awardProximity(owner, profile);
        }
        // The home bonus needs cage mode and the entity inside the home bounds at that moment.
        if (profile.mode() == PetMode.CAGE && profile.home() != null && profile.home().contains(entity.getLocation())) {
            bond.awardHome(owner, profile);
        }
        // The discovered flag is set before the memory is recorded, so the discovery can fire at
        // most once per pet.
        if (!profile.favoriteBiomeDiscovered() && cosmetics.matchesFavoriteBiome(profile, entity.getLocation())) {
            profile.setFavoriteBiomeDiscovered(true);
            store.put(profile);
            cosmetics.maybeMemory(owner, profile, "pets.memory.biome-discovered",
                    Map.of("name", cosmetics.displayName(profile),
                            "biome", PetCatalogue.prettify(profile.favoriteBiome())));
        }
        cosmetics.maybeAmbientParticle(profile, entity, cosmetics.mood(profile, entity, owner));
        // 49.0 is 7 blocks squared, so the campfire bonus needs the pet near a campfire and the
        // owner within 7 blocks of the pet.
        if (cosmetics.isNearCampfire(entity.getLocation()) && near(owner, entity, 49.0D)) {
            bond.awardCampfire(owner, profile);
            cosmetics.maybeMemory(owner, profile, "pets.memory.campfire",
                    Map.of("name", cosmetics.displayName(profile)));
        }
    }

    /** The same-world check comes first because distanceSquared across worlds throws. */
    private boolean near(Player owner, LivingEntity entity, double maxDistanceSquared) {
        return owner.getWorld().getUID().equals(entity.getWorld().getUID())
                && owner.getLocation().distanceSquared(entity.getLocation()) <= maxDistanceSquared;
    }

    /**
     * Runs once after startup with the same gating as the tick. It only spawns; it leaves runtime
     * state and the store to the next tick.
     */
    private void spawnAllStored() {
        for (PetProfile profile : store.all()) {
            Player owner = Bukkit.getPlayer(profile.ownerId());
            PetRuntimeState desired = desiredState(profile, owner);
            if (!desired.requiresEntity()) {
                continue;
            }
            Location target = spawnTarget(profile, owner, desired);
            if (canSpawnAt(profile, owner, target)) {
                spawner.spawn(profile, target, spawnMode(desired, profile));
            }
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /**
     * The state a pet should be in. For the active pet this is resolved by the
     * behaviour service; every stored pet that is not the active companion rests
     * in its cage (if it has one) or stays offline.
     */
    private PetRuntimeState desiredState(PetProfile profile, Player owner) {
        if (profile.active()) {
            return behavior.resolveDesiredState(profile, owner,
                    catalogue.settings().despawnWhenOwnerOffline(),
                    catalogue.settings().homeActivationDistance());
        }
        // An inactive pet with no home has nowhere to rest and stays despawned.
        if (profile.home() == null) {
            return PetRuntimeState.DESPAWNED_OFFLINE;
        }
        // An inactive caged pet is spawned only while a viewer is within homeActivationDistance;
        // otherwise it stays dormant and unspawned.
        return behavior.hasNearbyViewer(profile, catalogue.settings().homeActivationDistance())
                ? PetRuntimeState.CAGED_ACTIVE : PetRuntimeState.CAGED_DORMANT;
    }

    /**
     * Picks a spawn point in priority order: home centre for an active cage, the stored spot for
     * STAY mode even if the owner is online, the online owner, then the stored spot. A null result
     * means nowhere usable.
     */
    private Location spawnTarget(PetProfile profile, Player owner, PetRuntimeState desired) {
        if (desired == PetRuntimeState.CAGED_ACTIVE && profile.home() != null) {
            return profile.home().center(Bukkit.getWorld(profile.home().world()));
        }
        if (profile.mode() == PetMode.STAY) {
            return storedLocation(profile);
        }
        if (owner != null && owner.isOnline()) {
            return owner.getLocation();
        }
        return storedLocation(profile);
    }

    private Location preferredSpawn(PetProfile profile, Player owner) {
        // Unlike spawnTarget, this prefers the online owner even for a STAY pet, then the home
        // centre, then the stored spot.
        if (owner != null && owner.isOnline()) {
            return owner.getLocation();
        }
        return profile.home() != null ? profile.home().center(Bukkit.getWorld(profile.home().world()))
                : storedLocation(profile);
    }

    private Location storedLocation(PetProfile profile) {
        // Bukkit.getWorld returns null for a world that is not loaded, giving a null location that
        // callers treat as "cannot spawn here".
        World world = Bukkit.getWorld(profile.world());
        return world == null ? null
                : new Location(world, profile.x(), profile.y(), profile.z(),
                        profile.yaw(), profile.pitch());
    }

    /** An entity may only be created where its chunk is expected to be loaded. */
    private boolean canSpawnAt(PetProfile profile, Player owner, Location target) {
        if (target == null || target.getWorld() == null) {
            return false;
        }
        // Checks run in order: an online owner always allows spawning, and keepHomeChunksLoaded
        // allows any target, home or not.
        if (owner != null && owner.isOnline()) {
            return true;
        }
        if (catalogue.settings().keepHomeChunksLoaded()) {
            return true;
        }
        // Block coordinates shift right by 4 to get chunk coordinates, and the arithmetic shift
        // rounds down, so block x −17 gives chunk −2 and block x 31 gives chunk 1.
        return target.getWorld().isChunkLoaded(target.getBlockX() >> 4, target.getBlockZ() >> 4);
    }

    private PetMode spawnMode(PetRuntimeState desired, PetProfile profile) {
        // The mode follows the reason for spawning: STAYING spawns in STAY, CAGED_ACTIVE in CAGE,
        // and any other state uses the profile's saved mode.
        return switch (desired) {
            case STAYING -> PetMode.STAY;
            case CAGED_ACTIVE -> PetMode.CAGE;
            default -> profile.mode();
        };
    }

    /**
     * Callers make sure home is not null. If the home world is not loaded, this falls back to the
     * same full despawn used for pets without a home.
     */
    private void parkInHome(PetProfile profile) {
        World world = Bukkit.getWorld(profile.home().world());
        Location center = profile.home().center(world);
        if (world == null || center == null) {
            lifecycle.despawnProfile(profile);
            clearChunkTickets(profile);
            profile.setEntityId("");
            profile.setRuntimeState(PetRuntimeState.DESPAWNED_OFFLINE);
            return;
        }
        // The pet's position becomes the home centre and it is marked dormant. desiredState later
        // turns it into CAGED_ACTIVE, and the tick spawns it at home when a viewer comes near.
        profile.updateLocation(center);
        profile.setRuntimeState(PetRuntimeState.CAGED_DORMANT);
        lifecycle.despawnProfile(profile);
    }

    private void parkOrDespawnInactive(PetProfile profile) {
        if (profile.home() != null) {
            parkInHome(profile);
        } else {
            lifecycle.despawnProfile(profile);
            clearChunkTickets(profile);
            profile.setEntityId("");
            profile.setRuntimeState(PetRuntimeState.DESPAWNED_OFFLINE);
        }
        store.put(profile);
    }

    private Player storedOwner(PetProfile profile) {
        // Null when the owner is offline.
        return Bukkit.getPlayer(profile.ownerId());
    }

    private PetSupportProfile support(PetProfile profile) {
        // A profile whose definition is no longer in the catalogue falls back to GROUND support.
        return catalogue.definition(profile.definitionId())
                .map(PetDefinition::supportProfile).orElse(PetSupportProfile.GROUND);
    }

    /** The pet behind an entity, preferring its identity key over active-pet status. */
    private PetProfile profileFor(Entity entity) {
        UUID ownerId = keys.ownerId(entity);
        if (ownerId == null) {
            return null;
        }
        String petId = keys.petId(entity);
        // When the entity carries a pet id, only an exact match counts. An id that matches no
        // stored profile returns null rather than falling back to the active pet.
        if (!petId.isBlank()) {
            for (PetProfile profile : store.all(ownerId)) {
                if (petId.equals(profile.petId())) {
                    return profile;
                }
            }
            return null;
        }
        return store.active(ownerId);
    }

    private long daysTogether(PetProfile profile) {
        // Time since adoption is clamped at zero for an adoption time in the future, then divided
        // by 86,400,000 ms with the result rounded down.
        long millis = Math.max(0L, System.currentTimeMillis() - profile.adoptedAt());
        // The minimum is 1, so 0 or 36 hours shows 1 day and 49 hours shows 2.
        return Math.max(1L, millis / (24L * 60L * 60L * 1000L));
    }

    private String runtimeLabel(Player player, PetRuntimeState state) {
        // The key is built from the enum name, so CAGED_DORMANT reads the message
        // "pets.runtime.caged_dormant".
        return messages.text(player, "pets.runtime." + state.name().toLowerCase(Locale.ROOT));
    }

    private UUID resolveOfflineId(String name) {
        // A linear, case-insensitive scan over every known offline player returns the first match.
        // Players with no recorded name never match, because equalsIgnoreCase returns false for
        // null.
        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            if (name.equalsIgnoreCase(offline.getName())) {
                return offline.getUniqueId();
            }
        }
        return null;
    }

    /** Home chunk tickets are held only while the pet is in cage mode. */
    private void clearOrRefreshTickets(PetProfile profile) {
        if (profile.mode() == PetMode.CAGE) {
            refreshChunkTickets(profile);
        } else {
            clearChunkTickets(profile);
        }
    }

    /**
     * Holds the pet's home chunks loaded. Plugin chunk tickets persist until removed,
     * so they must be explicitly cleared whenever the pet stops being an entity.
     */
    private void refreshChunkTickets(PetProfile profile) {
        // Existing tickets for the current bounds are removed first, so they are not added twice.
        // Nothing is re-added when chunk keeping is off, when there is no home, or when the home
        // world is not loaded.
        clearChunkTickets(profile);
        if (!catalogue.settings().keepHomeChunksLoaded() || profile.home() == null) {
            return;
        }
        World world = Bukkit.getWorld(profile.home().world());
        if (world == null) {
            return;
        }
        // Every chunk overlapping the home's x/z bounds gets a ticket. Bounds 10..40 on x and z
        // cover chunks 0..2 on each axis, which is 9 tickets.
        for (int cx = profile.home().minX() >> 4; cx <= profile.home().maxX() >> 4; cx++) {
            for (int cz = profile.home().minZ() >> 4; cz <= profile.home().maxZ() >> 4; cz++) {
                world.addPluginChunkTicket(cx, cz, plugin);
            }
        }
    }

    private void clearChunkTickets(PetProfile profile) {
        // Safe to call for any profile: without a home or a loaded home world there is nothing to
        // remove.
        if (profile == null || profile.home() == null) {
            return;
        }
        World world = Bukkit.getWorld(profile.home().world());
        if (world == null) {
            return;
        }
        // Uses the same chunk range as refreshChunkTickets, so it removes exactly the tickets
        // added for the current home bounds.
        for (int cx = profile.home().minX() >> 4; cx <= profile.home().maxX() >> 4; cx++) {
            for (int cz = profile.home().minZ() >> 4; cz <= profile.home().maxZ() >> 4; cz++) {
                world.removePluginChunkTicket(cx, cz, plugin);
            }
        }
    }

    // ── Typed accessors ─────────────────────────────────────────────────────

    public MelreLioPlugin plugin() {
        // The accessors return the live collaborators this service itself uses, not copies.
        return plugin;
    }

    public Messages messages() {
        return messages;
    }

    public PetCatalogue catalogue() {
        return catalogue;
    }

    public PetStore store() {
        return store;
    }

    public PetBondService bond() {
        return bond;
    }

    public PetCosmeticsService cosmetics() {
        return cosmetics;
    }

    public PetHomeService homes() {
        return homes;
    }

    public PetLifecycleService lifecycle() {
        return lifecycle;
    }

    /** Definitions the player could currently adopt. */
    public List<String> adoptableIds(Player player) {
        List<String> ids = new ArrayList<>();
        for (PetDefinition definition : catalogue.definitions().values()) {
            // Each definition goes through the full adoption check, so a player at the slot limit
            // gets an empty list.
            if (adoptionIssue(player, definition.id()).isEmpty()) {
                ids.add(definition.id());
            }
        }
        return ids;
    }

    public List<String> ownedPetIds(Player player) {
        List<String> ids = new ArrayList<>();
        // Ids come in the store's iteration order for this owner.
        for (PetProfile profile : store.all(player.getUniqueId())) {
            ids.add(profile.petId());
        }
        return ids;
    }

    /** Emotes currently unlocked for the player's active pet. */
    public List<String> unlockedEmoteIds(Player player) {
        PetProfile profile = store.active(player.getUniqueId());
        if (profile == null) {
            return List.of();
        }
        // A new list is returned, so callers can change it without touching the profile's own set.
        return new ArrayList<>(profile.unlockedEmotes());
    }

    /**
     * Applies a gift to the owner's active pet: unlocks the cosmetic/title, adds the
     * keepsake and bond bonus, and grants the gift's rewards. Returns false when the
     * player has no active pet.
     */
    public boolean applyGift(Player player, GiftOption gift) {
        PetProfile profile = store.active(player.getUniqueId());
        if (profile == null) {
            return false;
        }
        cosmetics.applyDefaults(profile);
        // Blank gift ids are skipped. An unlocked cosmetic or title is equipped only when none is
        // active, so a first gift equips itself but later gifts never replace a choice.
        if (!gift.cosmeticId().isBlank()) {
            profile.unlockCosmetic(gift.cosmeticId());
            if (profile.activeCosmeticId().isBlank()) {
                profile.setActiveCosmeticId(gift.cosmeticId());
            }
        }
        if (!gift.titleId().isBlank()) {
            profile.unlockTitle(gift.titleId());
            if (profile.titleId().isBlank()) {
                profile.setTitleId(gift.titleId());
            }
        }
        if (!gift.keepsakeId().isBlank()) {
            profile.addKeepsake(gift.keepsakeId());
        }
        // Only a positive bonus is added; zero or negative values are ignored.
        if (gift.bondBonus() > 0) {
            bond.addDirect(player, profile, gift.bondBonus());
        }
        bond.applyProgressionUnlocks(profile, player, false);
        // Rewards are granted only when the gift has some, with the gift's display name available
        // as a placeholder.
        if (!gift.rewards().isEmpty()) {
            gift.rewards().grant(player, Map.of("gift", gift.displayName()));
        }
        store.put(profile);
        cosmetics.maybeMemory(player, profile, "pets.memory.gift",
                Map.of("gift", gift.displayName()));
        return true;
    }
}
