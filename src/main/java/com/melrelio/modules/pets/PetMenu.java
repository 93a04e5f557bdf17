/*
 * Builds a six-row chest menu for one player from the pet service. If the store reports an active
 * pet, it lays out a journal book and the info, behaviour, home and stable zones; if not, it shows
 * an adopt prompt. Both paths then fill the three stable slots and the close button, and finish
 * with coloured glass from GuiFrame. Most buttons go through reopen, which runs the service action
 * on the scheduler and then asks the service to open a fresh menu, so a change shows up as a
 * rebuilt menu rather than an edited one. Rename and adopt instead close the inventory and offer a
 * chat command.
 */
package com.melrelio.modules.pets;

import com.melrelio.config.Messages;
import com.melrelio.gui.GuiFrame;
import com.melrelio.gui.Menu;
import com.melrelio.modules.pets.catalogue.CosmeticOption;
import com.melrelio.modules.pets.catalogue.PetOption;
import com.melrelio.modules.pets.service.PetCosmeticsService;
import com.melrelio.modules.pets.service.PetService;
import com.melrelio.pet.PetMode;
import com.melrelio.pet.PetProfile;
import com.melrelio.util.Items;
import com.melrelio.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/** Owner hub menu (a 6-row chest; without a pet it shows an adopt prompt). */
public final class PetMenu extends Menu {

    // A soft coloured glass border highlighting the layout zones.
    private static final Material[] ZONES = {
            Material.GREEN_STAINED_GLASS_PANE, Material.LIGHT_BLUE_STAINED_GLASS_PANE,
            Material.LIME_STAINED_GLASS_PANE, Material.PINK_STAINED_GLASS_PANE,
            Material.ORANGE_STAINED_GLASS_PANE, Material.BLACK_STAINED_GLASS_PANE};

    private final PetService service;
    private final Messages messages;
    private final PetCosmeticsService cosmetics;
    private final Player player;

    public PetMenu(PetService service, Player player) {
        // The title is looked up in the player's own messages before any field is assigned,
        // because the super constructor must run first.
        super(service.messages().text(player, "pets.menu.title"), 6);
        this.service = service;
        // Messages and cosmetics are taken from the service once, and every helper below reads
        // them through these fields.
        this.messages = service.messages();
        this.cosmetics = service.cosmetics();
        this.player = player;
        // Must stay the last step: build and its helpers read every field assigned above.
        build();
    }

    private void build() {
        // A null result is the only case that selects the adopt layout.
        PetProfile active = service.store().active(player.getUniqueId());
        if (active == null) {
            buildNoPet();
        } else {
            buildWithPet(active);
        }
        // The stable is filled in both branches, so owned, empty and locked slots also appear
        // beside the adopt prompt.
        buildStable(active);
        set(49, Items.of(Material.BARRIER, messages.text(player, "pets.menu.close.name"),
                messages.lines(player, "pets.menu.close.lore")), event -> player.closeInventory());
        // Called after every button has been placed, so the zone border is applied to the finished
        // inventory.
        GuiFrame.fillZones(getInventory(), ZONES);
    }

    /**
     * Without a pet, only the header in slot 4 and the adopt button in slot 22 are placed; the
     * adopt click closes the menu and suggests "/pet adopt ".
     */
    private void buildNoPet() {
        set(4, Items.of(Material.WRITABLE_BOOK, messages.text(player, "pets.menu.header.no-pet"),
                messages.lines(player, "pets.menu.header.no-pet-lore")));
        set(22, Items.of(Material.NAME_TAG, messages.text(player, "pets.menu.adopt.name"),
                messages.lines(player, "pets.menu.adopt.lore")), event -> suggest("/pet adopt "));
    }

    private void buildWithPet(PetProfile pet) {
        // Runs before any label lookup below, so those lookups see the profile after applyDefaults
        // has acted on it.
        cosmetics.applyDefaults(pet);
        // The mood is worked out once from the pet, the entity lifecycle finds for it, and the
        // player; the same text fills the journal line and the mood button.
        String moodTxt = cosmetics.moodLabel(player, cosmetics.mood(pet, service.lifecycle().findEntity(pet), player));
        String name = cosmetics.displayName(pet);

        // --- Memory book (top, the pet's story) ---
        List<String> book = new ArrayList<>();
        // Each journal entry is one localized line with a single placeholder, built in this order
        // from type to favourite biome.
        book.add(line("pets.menu.journal.type", Map.of("type", cosmetics.definitionLabel(pet.definitionId()))));
        book.add(line("pets.menu.journal.personality", Map.of("personality", cosmetics.personalityLabel(pet.personalityId()))));
        book.add(line("pets.menu.journal.mood", Map.of("mood", moodTxt)));
        book.add(line("pets.menu.journal.bond", Map.of("bond", service.bond().progressLine(player, pet))));
        // The days value comes from daysTogether, so a pet adopted today already reads as 1.
        book.add(line("pets.menu.journal.days", Map.of("days", Long.toString(daysTogether(pet)))));
        book.add(line("pets.menu.journal.biome", Map.of("biome", cosmetics.favoriteBiomeLabel(player, pet))));
        set(4, Items.of(Material.WRITTEN_BOOK, messages.text(player, "pets.menu.journal.name", Map.of("pet", name)), book));

        // --- Pet Info zone (status & identity) ---
        set(10, zoneHeader("pets.menu.zone.info", Material.LIGHT_BLUE_STAINED_GLASS_PANE));
        set(11, Items.of(Material.HONEYCOMB, messages.text(player, "pets.menu.bond.name"),
                List.of("&f" + service.bond().bondBar(pet) + " &7" + pet.bondPoints() + "/" + service.bond().bondCap(),
                        line("pets.menu.bond.badge", Map.of("badge", service.bond().currentTier(pet).badge())))));
        set(12, Items.of(Material.CLOCK, messages.text(player, "pets.menu.mood.name"),
                List.of(line("pets.menu.mood.current", Map.of("mood", moodTxt)))));
        set(13, Items.of(Material.AMETHYST_SHARD, messages.text(player, "pets.menu.personality.name"),
                List.of(line("pets.menu.personality.current", Map.of("personality", cosmetics.personalityLabel(pet.personalityId()))))));
        set(14, Items.of(Material.GRASS_BLOCK, messages.text(player, "pets.menu.biome.name"),
                List.of(line("pets.menu.biome.current", Map.of("biome", cosmetics.favoriteBiomeLabel(player, pet))))));
        set(15, Items.of(Material.NAME_TAG, messages.text(player, "pets.menu.title.name"),
                List.of(line("pets.menu.title.current", Map.of("title", cosmetics.activeTitleLabel(player, pet))),
                        messages.text(player, "pets.menu.title.hint"))), reopen(() -> service.cycleTitle(player)));
        set(16, Items.of(Material.COMPASS, messages.text(player, "pets.menu.travel.name"),
                List.of(line("pets.menu.travel.current", Map.of("travel", cosmetics.travelLabel(player, pet.travelRecallMode()))),
                        messages.text(player, "pets.menu.travel.hint"))), reopen(() -> service.cycleTravel(player)));

        // --- Behaviour zone (active mode + actions) ---
        set(19, zoneHeader("pets.menu.zone.behaviour", Material.LIME_STAINED_GLASS_PANE));
        // Exactly one of the three mode buttons matches pet.mode() and is drawn as active;
        // clicking any of them sets that mode and then reopens the menu, so the highlight moves to
        // the new mode.
        modeButton(20, Material.LEAD, pet.mode() == PetMode.FOLLOW, "pets.menu.behind", () -> service.setMode(player, PetMode.FOLLOW));
        modeButton(21, Material.RED_BED, pet.mode() == PetMode.STAY, "pets.menu.stay", () -> service.setMode(player, PetMode.STAY));
        modeButton(22, Material.BARREL, pet.mode() == PetMode.CAGE, "pets.menu.cage", () -> service.setMode(player, PetMode.CAGE));
        set(23, clickable(Material.ENDER_PEARL, "pets.menu.tphere"), reopen(() -> service.teleportToPlayer(player)));
        set(24, clickable(Material.CHEST, "pets.menu.tphome"), reopen(() -> service.teleportHome(player, true)));
        set(25, clickable(Material.PAPER, "pets.menu.info"), reopen(() -> service.sendInfo(player)));

        // --- Home zone (pet house / cosmetics) ---
        set(28, zoneHeader("pets.menu.zone.home", Material.PINK_STAINED_GLASS_PANE));
        set(29, cornerButton(Material.WHITE_BANNER, "pets.menu.pos1", service.homes().hasPos1(player.getUniqueId())),
                reopen(() -> service.setPos1(player)));
        set(30, cornerButton(Material.LIGHT_GRAY_BANNER, "pets.menu.pos2", service.homes().hasPos2(player.getUniqueId())),
                reopen(() -> service.setPos2(player)));
        set(31, Items.of(Material.WRITABLE_BOOK, messages.text(player, "pets.menu.savehome.name"),
                List.of(messages.text(player, "pets.menu.savehome.lore"), homeStatus(pet))), reopen(() -> service.saveHome(player)));
        set(32, Items.of(styleIcon(pet.homeStyleId()), messages.text(player, "pets.menu.homestyle.name"),
                List.of(line("pets.menu.homestyle.current", Map.of("style", cosmetics.homeStyleLabel(pet.homeStyleId()))),
                        messages.text(player, "pets.menu.homestyle.hint"))), reopen(() -> service.cycleHomeStyle(player)));
        set(33, Items.of(cosmeticIcon(pet.activeCosmeticId()), messages.text(player, "pets.menu.cosmetic.name"),
                List.of(line("pets.menu.cosmetic.current", Map.of("cosmetic", cosmetics.activeCosmeticLabel(player, pet))),
                        messages.text(player, "pets.menu.cosmetic.hint"))), reopen(() -> service.cycleCosmetic(player)));
        set(34, Items.of(Material.RABBIT_FOOT, messages.text(player, "pets.menu.emote.name"),
                List.of(line("pets.menu.emote.count", Map.of("count", Integer.toString(pet.unlockedEmotes().size()))),
                        line("pets.menu.emote.list", Map.of("emotes", cosmetics.unlockedEmoteSummary(pet))),
                        messages.text(player, "pets.menu.emote.hint"))), reopen(() -> service.emoteNext(player)));

        // --- Stable zone (management) ---
        set(37, zoneHeader("pets.menu.zone.stable", Material.ORANGE_STAINED_GLASS_PANE));
        set(41, clickable(Material.ANVIL, "pets.menu.rename"), event -> suggest("/pet name "));
        // The keepsake lore shows the full keepsake count, followed by a summary line built by
        // keepsakeSummary.
        List<String> keepsakes = new ArrayList<>();
        keepsakes.add(line("pets.menu.keepsakes.count", Map.of("count", Integer.toString(pet.keepsakes().size()))));
        keepsakes.add(line("pets.menu.keepsakes.list", Map.of("keepsakes", cosmetics.keepsakeSummary(player, pet, 4))));
        set(42, Items.of(Material.PAPER, messages.text(player, "pets.menu.keepsakes.name"), keepsakes));
        set(43, clickable(Material.NAME_TAG, "pets.menu.adopt"), event -> suggest("/pet adopt "));
        set(45, Items.of(Material.BARRIER, messages.text(player, "pets.menu.release.name"),
                messages.lines(player, "pets.menu.release.lore")), reopen(() -> service.release(player)));
    }

    /** The stable: owned pets first, then empty slots up to the owner's limit, then locked slots. */
    private void buildStable(PetProfile active) {
        // Only three stable positions exist, so at most the first three profiles in store order
        // are shown, labelled 1 to 3.
        int[] slots = {38, 39, 40};
        // Copied into a list so the loop can index it by position.
        List<PetProfile> all = new ArrayList<>(service.store().all(player.getUniqueId()));
        int limit = service.slotLimit(player);
        for (int i = 0; i < slots.length; i++) {
            int slotNumber = i + 1;
            // Owned pets are checked before the limit, so a pet is shown even past the limit. With
            // limit 1 and two pets: slots 38 and 39 show the pets and 40 is locked. With limit 2
            // and one pet: 38 shows the pet, 39 is empty and 40 is locked.
            if (i < all.size()) {
                PetProfile stored = all.get(i);
                List<String> lore = List.of(
                        line("pets.menu.stable.type", Map.of("type", cosmetics.definitionLabel(stored.definitionId()))),
                        line("pets.menu.stable.bond", Map.of("bond", service.bond().progressLine(player, stored))),
                        line("pets.menu.stable.id", Map.of("id", stored.petId())),
                        messages.text(player, stored.active() ? "pets.menu.stable.active" : "pets.menu.stable.switch"));
                // The active pet is drawn as lime dye and the others as name tags; the last lore
                // line also differs between active and switch.
                ItemStack item = Items.of(stored.active() ? Material.LIME_DYE : Material.NAME_TAG,
                        messages.text(player, "pets.menu.stable.slot",
                                Map.of("slot", Integer.toString(slotNumber), "name", cosmetics.displayName(stored))), lore);
                // The id is held in a local so the click lambda captures this pet's id and not the
                // loop variable.
                String petId = stored.petId();
                set(slots[i], item, reopen(() -> service.switchPet(player, petId)));
            } else if (i < limit) {
                set(slots[i], Items.of(Material.GRAY_DYE,
                        messages.text(player, "pets.menu.stable.empty", Map.of("slot", Integer.toString(slotNumber))),
                        messages.lines(player, "pets.menu.stable.empty-lore",
                                Map.of("owned", Integer.toString(all.size()), "limit", Integer.toString(limit)))));
            } else {
                set(slots[i], Items.of(Material.RED_STAINED_GLASS_PANE,
                        messages.text(player, "pets.menu.stable.locked", Map.of("slot", Integer.toString(slotNumber))),
                        messages.lines(player, "pets.menu.stable.locked-lore")));
            }
        }
    }

    /** A mode-select button; the active mode gets a name prefix and an active hint. */
    private void modeButton(int slot, Material material, boolean isActive, String key, Runnable action) {
        // Copied into a new ArrayList so a hint line can be appended without touching the list
        // returned by messages.
        List<String> lore = new ArrayList<>(messages.lines(player, key + ".lore"));
        String name = messages.text(player, key + ".name");
        if (isActive) {
            // The active prefix is placed in front of the localized name, and the lore gains the
            // active hint instead of the activate hint.
            name = messages.text(player, "pets.menu.mode-active-prefix") + name;
            lore.add(messages.text(player, "pets.menu.mode-active"));
        } else {
            lore.add(messages.text(player, "pets.menu.mode-activate"));
        }
        set(slot, Items.of(material, name, lore), reopen(action));
    }

    /** A non-interactive zone section header. */
    private ItemStack zoneHeader(String key, Material material) {
        // Placed with no click handler, so the header only labels its zone.
        return Items.of(material, messages.text(player, key),
                List.of(messages.text(player, "pets.menu.zone.hint")));
    }

    /** A standard clickable action button (lore plus a click hint). */
    private ItemStack clickable(Material material, String key) {
        // The click hint always goes last, after the key's own lore lines.
        List<String> lore = new ArrayList<>(messages.lines(player, key + ".lore"));
        lore.add(messages.text(player, "pets.menu.click-hint"));
        return Items.of(material, messages.text(player, key + ".name"), lore);
    }

    /** A pet-house corner button, flagged set / not-set. */
    private ItemStack cornerButton(Material material, String key, boolean isSet) {
        List<String> lore = new ArrayList<>(messages.lines(player, key + ".lore"));
        // The set or unset line reflects the homes state at build time; after a click, reopen
        // rebuilds the menu so the line updates.
        lore.add(messages.text(player, isSet ? "pets.menu.corner.set" : "pets.menu.corner.unset"));
        lore.add(messages.text(player, "pets.menu.click-hint"));
        return Items.of(material, messages.text(player, key + ".name"), lore);
    }

    private String homeStatus(PetProfile pet) {
        // With no saved home a fixed "none" line is shown; otherwise the saved width, length,
        // height and world name fill the placeholders.
        if (pet.home() == null) {
            return messages.text(player, "pets.menu.home-status.none");
        }
        return messages.text(player, "pets.menu.home-status.saved", Map.of(
                "width", Integer.toString(pet.home().width()),
                "length", Integer.toString(pet.home().length()),
                "height", Integer.toString(pet.home().height()),
                "world", pet.home().world()));
    }

    private Material styleIcon(String id) {
        PetOption style = service.catalogue().homeStyle(id);
        // An id the catalogue does not resolve falls back to a grass block icon.
        return style == null ? Material.GRASS_BLOCK : style.icon();
    }

    private Material cosmeticIcon(String id) {
        CosmeticOption option = service.catalogue().cosmetic(id);
        // An unresolved cosmetic id falls back to a glow ink sac icon.
        return option == null ? Material.GLOW_INK_SAC : option.icon();
    }

    /**
     * Shorthand for a localized line for this menu's player.
     */
    private String line(String key, Map<String, String> placeholders) {
        return messages.text(player, key, placeholders);
    }

    private long daysTogether(PetProfile pet) {
        // A negative gap, from an adoption time in the future, is clamped to zero. Whole days are
        // then counted with 86,400,000 ms per day and at least 1 is shown: 36 hours gives 1, 3
        // days 5 hours gives 3, and 2 hours gives 0, raised to 1.
        long millis = Math.max(0L, System.currentTimeMillis() - pet.adoptedAt());
        return Math.max(1L, millis / 86_400_000L);
    }

    /** Run an action (on the main thread), then reopen this menu. */
    private Consumer<InventoryClickEvent> reopen(Runnable action) {
        // The click event itself is ignored, and the work is handed to runTask for a later tick on
        // the main thread. This keeps the open inventory from being swapped while the click is
        // still being handled.
        return event -> service.plugin().getServer().getScheduler().runTask(service.plugin(), () -> {
            action.run();
            // The action still runs if the player has logged off before the task fires; only the
            // reopen is skipped.
            if (player.isOnline()) {
                service.openMenu(player);
            }
        });
    }

    private void suggest(String command) {
        // The inventory is closed first so the player can see the chat line. Clicking the message
        // puts the command into the chat box, and hovering shows the localized hint.
        player.closeInventory();
        player.sendMessage(Text.component(messages.text(player, "pets.menu.suggest"))
                .clickEvent(ClickEvent.suggestCommand(command))
                .hoverEvent(HoverEvent.showText(Text.component(messages.text(player, "pets.menu.suggest-hover")))));
    }
}
