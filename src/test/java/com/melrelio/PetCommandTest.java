/*
 * Covers the /pet command from a player's side and from the console: the journal menu, adopting,
 * switching, modes, teleports, home boxes, renaming, emotes, releasing, info, admin subcommands
 * and tab completion. Each test joins players, types commands and asserts on the reply text, the
 * stored profile and the pet entities in the world. Some tests restart with an edited pets.yml to
 * check config-driven limits. The corners and saveHome helpers set the two home corners by moving
 * the player and running pos1 and pos2.
 */
package com.melrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelio.pet.PetMode;
import com.melrelio.pet.PetProfile;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Sittable;
import org.junit.jupiter.api.Test;

import stubserver.ConsoleSender;
import stubserver.PlayerImpl;

class PetCommandTest extends PluginTest {

    @Test
    void menuShowsAnAdoptPromptWithoutAPetAndTheHubWithOne() {
        PlayerImpl alex = join("Alex");
        type(alex, "pet");
        assertEquals("Pet Journal", plain(alex.openInventory().title()));
        // Without a pet, slot 22 holds the adopt prompt. After adopting, the hub shows the pet in
        // slot 4, and with the default single slot the second stable slot is locked.
        assertTrue(slot(alex, 22).startsWith("Adopt"));
        type(alex, "pet adopt cat");
        type(alex, "pet journal");
        assertTrue(slot(alex, 4).contains("Whiskers"));
        assertTrue(slot(alex, 38).contains("Active pet"));
        assertTrue(slot(alex, 39).contains("locked"));
    }

    @Test
    void adoptSpawnsTheNewPetAsActive() {
        PlayerImpl alex = join("Alex");
        assertTrue(said(alex, "pet adopt cat").contains("Whiskers"));
        assertEquals("cat", active(alex).definitionId());
        // Adopting spawns exactly one pet entity, and its UUID is the one recorded on the active
        // profile.
        assertEquals(List.of(active(alex).entityId()), petEntities().stream().map(e -> e.getUniqueId().toString()).toList());
    }

    @Test
    void adoptRefusesUnknownForbiddenAndFullAndRunsTheCost() throws Exception {
        PlayerImpl alex = join("Alex");
        // An unknown type and a type the player may not adopt give different refusals. "buy" is an
        // alias of adopt, and the default capacity is one pet (1/1).
        assertTrue(said(alex, "pet adopt dragon").contains("doesn't exist"));
        assertTrue(said(alex, "pet adopt axolotl").contains("aren't allowed"));
        type(alex, "pet adopt cat");
        assertTrue(said(alex, "pet buy fox").contains("full (1/1)"));
        alex.grants().add("melrelio.slots.3");
        // With three slots granted, the wolf becomes pet 2 of 3, and the adoption cost runs as a
        // console economy command.
        assertTrue(said(alex, "pet adopt wolf").contains("(2/3)"));
        assertTrue(output.contains("[CONSOLE ran] /eco take Alex 100"));

        restartWith("pets.yml", "pets.fox.enabled", false);
        alex = join("Alex");
        // A type disabled in config is refused, and the stored count stays at 2.
        assertTrue(said(alex, "pet adopt fox").contains("can't be adopted"));
        assertEquals(2, pets().store().count(alex.getUniqueId()));
    }

    @Test
    void switchMakesAnotherPetActiveAndSendsTheOldOneAway() {
        PlayerImpl alex = join("Alex");
        alex.grants().add("melrelio.slots.2");
        type(alex, "pet adopt cat");
        String cat = active(alex).petId();
        type(alex, "pet adopt fox");
        assertTrue(said(alex, "pet switch nope").contains("don't own"));
        // "select" is an alias of switch, and pet ids match regardless of case. Only the newly
        // active cat keeps a spawned entity.
        assertTrue(said(alex, "pet select " + cat.toUpperCase()).contains("Whiskers is now your active pet"));
        assertEquals(cat, active(alex).petId());
        assertEquals(List.of("cat"), petEntities().stream().map(e -> e.getType().getKey().getKey()).toList());
    }

    @Test
    void modesSetStanceAndCageNeedsAHome() {
        PlayerImpl alex = join("Alex");
        assertTrue(said(alex, "pet stay").contains("don't have a pet"));
        type(alex, "pet adopt cat");
        // "sit" maps to Stay mode, which makes the entity sit and turns its AI off. Follow turns
        // the AI back on.
        assertTrue(said(alex, "pet sit").contains("Mode set to Stay"));
        Entity cat = petEntities().get(0);
        assertTrue(((Sittable) cat).isSitting());
        assertFalse(((LivingEntity) cat).hasAI());
        // Cage mode needs a saved home; without one it is refused and the mode stays Stay.
        assertTrue(said(alex, "pet cage").contains("Save a home first"));
        assertEquals(PetMode.STAY, active(alex).mode());
        type(alex, "pet follow");
        assertEquals(PetMode.FOLLOW, active(alex).mode());
        assertTrue(((LivingEntity) petEntities().get(0)).hasAI());
    }

    @Test
    void teleportsBringThePetHereOrHome() {
        PlayerImpl alex = join("Alex");
        type(alex, "pet adopt cat");
        assertTrue(said(alex, "pet tphome").contains("no home yet"));
        saveHome(alex, 10, 10);
        alex.teleport(new Location(world(), 40.5, 65, 40.5));
        // tphere moves the pet to within 3 blocks of the owner, who is standing far from the home.
        assertTrue(said(alex, "pet tphere").contains("came to you"));
        assertTrue(distance(petEntities().get(0), alex) < 3);
        // tpcage places the pet inside the saved home box and switches the mode to CAGE.
        assertTrue(said(alex, "pet tpcage").contains("went home"));
        assertTrue(active(alex).home().contains(petEntities().get(0).getLocation()));
        assertEquals(PetMode.CAGE, active(alex).mode());
    }

    @Test
    void homeBoxIsCheckedBeforeItIsSaved() throws Exception {
        PlayerImpl alex = join("Alex");
        assertTrue(said(alex, "pet savehome").contains("don't have a pet"));
        type(alex, "pet adopt cat");
        // "savecage" is an alias of savehome; with no corners set it asks for both.
        assertTrue(said(alex, "pet savecage").contains("Set both corners"));
        corners(alex, 0, 65, 2, 65);
        // Corners at 0 and 2 on x and z at a single y give a 3x3x1 box, below the minimum. A
        // 41-block side is refused as too big. A 21x21 base passes that check, but its area of 441
        // exceeds 256.
        assertTrue(said(alex, "pet savehome").contains("too small (3x3x1)"));
        corners(alex, 0, 65, 40, 66);
        assertTrue(said(alex, "pet savehome").contains("too big"));
        corners(alex, 0, 65, 20, 66);
        assertTrue(said(alex, "pet savehome").contains("Maximum area is 256"));
        type(alex, "pet pos1");
        server.createWorld("other");
        alex.teleport(new Location(server.getWorld("other"), 5, 66, 5));
        type(alex, "pet pos2");
        // A second corner in another world counts the same as an unset corner.
        assertTrue(said(alex, "pet savehome").contains("Set both corners"));

        restartWith("pets.yml", "settings.home.max-distance-from-owner", 8);
        alex = join("Alex");
        corners(alex, 0, 65, 4, 66);
        alex.teleport(new Location(world(), 30, 65, 30));
        // With max distance 8, a 0..4 box is refused when the owner stands at 30,30.
        assertTrue(said(alex, "pet savehome").contains("within 8 blocks"));
        restartWith("pets.yml", "settings.home.allowed-worlds", List.of("other"));
        alex = join("Alex");
        corners(alex, 0, 65, 4, 66);
        // When only "other" is allowed, a box in the default world is refused and no home is
        // stored.
        assertTrue(said(alex, "pet savehome").contains("can't be built in world"));
        assertNull(active(alex).home());
    }

    @Test
    void renameChecksLengthAndOnlyTheFirstRealNameGivesBond() {
        PlayerImpl alex = join("Alex");
        type(alex, "pet adopt cat");
        assertTrue(said(alex, "pet name").contains("Usage"));
        // This name is 32 characters, over the 24-character limit.
        assertTrue(said(alex, "pet name A Very Long Name For A Small Cat").contains("max 24"));
        assertTrue(said(alex, "pet rename Mr Whiskers").contains("now called Mr Whiskers"));
        // The first real name gives 4 bond; renaming again gives nothing more, though the entity's
        // name tag still updates.
        assertEquals(4, active(alex).bondPoints());
        type(alex, "pet name Tom");
        assertEquals(4, active(alex).bondPoints());
        assertTrue(plain(petEntities().get(0).customName()).startsWith("Tom"));
    }

    @Test
    void emotesPlayInTurnAndLockedOnesAreRefused() throws Exception {
        PlayerImpl alex = join("Alex");
        type(alex, "pet adopt cat");
        // With no argument, the unlocked emotes play in turn; a named emote that is not unlocked
        // is refused.
        assertTrue(said(alex, "pet emote").contains("Sit Pretty"));
        assertTrue(said(alex, "pet emote").contains("Happy Jump"));
        assertTrue(said(alex, "pet emote spin").contains("hasn't learned Spin"));
        assertTrue(said(alex, "pet emote sit_pretty").contains("does Sit Pretty"));
        assertTrue(((Sittable) petEntities().get(0)).isSitting());

        restartWith("pets.yml", "emotes", null);
        alex = join("Alex");
        PetProfile cat = active(alex);
        // Once the emotes section is removed and the unlocked list is cleared, a bare emote
        // reports that none are learned.
        cat.replaceUnlockedEmotes(List.of());
        assertTrue(said(alex, "pet emote").contains("hasn't learned any"));
    }

    @Test
    void releaseHandsOverToTheNextPetOrLeavesNone() {
        PlayerImpl alex = join("Alex");
        alex.grants().add("melrelio.slots.2");
        type(alex, "pet adopt cat");
        type(alex, "pet adopt fox");
        // Releasing the active fox hands over to the cat and leaves one entity. "remove" is an
        // alias; it releases the last pet and leaves no active pet and no entities.
        assertTrue(said(alex, "pet release").contains("Whiskers is now your active pet"));
        assertEquals("cat", active(alex).definitionId());
        assertEquals(1, petEntities().size());
        assertTrue(said(alex, "pet remove").contains("no pets left"));
        assertNull(active(alex));
        assertTrue(petEntities().isEmpty());
        assertTrue(said(alex, "pet release").contains("don't have a pet"));
    }

    @Test
    void infoReadsOutThePet() {
        PlayerImpl alex = join("Alex");
        assertTrue(said(alex, "pet info").contains("don't have an active pet"));
        type(alex, "pet adopt cat");
        saveHome(alex, 0, 0);
        List<String> info = type(alex, "pet info");
        assertEquals("--- Whiskers ---", info.get(0));
        assertTrue(info.contains("Type: Cat"));
        // The home is saved far from where the pet stands, so its state reads as on the way.
        assertTrue(info.contains("State: On the way"));
        // saveHome(0, 0) spans x and z 0..4 at y 65..66, which the info line prints as "0,65,0 to
        // 4,66,4".
        assertTrue(info.get(info.size() - 1).startsWith("Home: world 0,65,0 to 4,66,4"));
    }

    @Test
    void adminCommandsWorkFromTheConsoleOnly() {
        PlayerImpl alex = join("Alex");
        type(alex, "pet adopt cat");
        // Admin subcommands refuse a player without permission.
        assertTrue(said(alex, "pet cleanup").contains("don't have permission"));
        ConsoleSender console = (ConsoleSender) server.getConsoleSender();
        server.dispatchCommand(console, "pet debug");
        // debug reports stored and loaded pet counts, then the loaded count per world.
        assertEquals(List.of("Pets: 1 stored, 1 loaded.", "- world: 1"), console.received());
        server.dispatchCommand(console, "pet cleanup");
        assertEquals("Cleanup removed 0 stray pet entities.", last(console));
        server.dispatchCommand(console, "pet forceremove Nobody");
        assertEquals("No player called Nobody.", last(console));
        // forceremove matches player names regardless of case and tells the owner. A player-only
        // subcommand such as info is refused on the console.
        server.dispatchCommand(console, "pet forceremove alex");
        assertEquals("Removed all pets of alex.", last(console));
        assertTrue(alex.received().contains("An admin removed your pets."));
        assertTrue(petEntities().isEmpty());
        server.dispatchCommand(console, "pet info");
        assertEquals("Only players can use this command.", last(console));
    }

    @Test
    void tabCompletionNarrowsToTheTypedWord() {
        PlayerImpl alex = join("Alex");
        join("Bea");
        // Suggestions keep the command's own listing order, filtered to those that start with the
        // typed prefix.
        assertEquals(List.of("stable", "switch", "stay", "savecage"), server.tabComplete(alex, "pet s"));
        assertEquals(List.of("cat", "wolf", "fox", "parrot"), server.tabComplete(alex, "pet adopt "));
        type(alex, "pet adopt cat");
        assertEquals(List.of("sit_pretty"), server.tabComplete(alex, "pet emote s"));
        assertEquals(List.of(active(alex).petId()), server.tabComplete(alex, "pet switch "));
        alex.setOp(true);
        // Admin subcommands such as forceremove appear only once the player is an operator.
        assertTrue(server.tabComplete(alex, "pet ").contains("forceremove"));
        assertEquals(List.of("Bea"), server.tabComplete(server.getConsoleSender(), "pet forceremove B"));
        // The first /petgift argument offers online players followed by list and claim; the second
        // offers gift ids that start with the prefix.
        assertEquals(List.of("Alex", "Bea", "list", "claim"), server.tabComplete(alex, "petgift "));
        assertEquals(List.of("treat"), server.tabComplete(alex, "petgift Bea t"));
    }

    /**
     * Stands the player on block centres at (from, fromY, from) and then (to, toY, to), so the box
     * is square in x and z with side to - from + 1.
     */
    private void corners(PlayerImpl player, int from, int fromY, int to, int toY) {
        player.teleport(new Location(player.getWorld(), from + 0.5, fromY, from + 0.5));
        type(player, "pet pos1");
        player.teleport(new Location(player.getWorld(), to + 0.5, toY, to + 0.5));
        type(player, "pet pos2");
    }

    /**
     * Saves a 5x5x2 home in the default world, spanning x..x+4 and z..z+4 at y 65 to 66, and fails
     * the test unless the save succeeds.
     */
    private void saveHome(PlayerImpl player, int x, int z) {
        player.teleport(new Location(world(), x + 0.5, 65, z + 0.5));
        type(player, "pet pos1");
        player.teleport(new Location(world(), x + 4.5, 66, z + 4.5));
        type(player, "pet pos2");
        assertTrue(said(player, "pet savehome").contains("Home saved"));
    }

    private static double distance(Entity a, Entity b) {
        // Straight-line distance between the two entities' locations.
        return Math.sqrt(a.getLocation().distanceSquared(b.getLocation()));
    }

    /**
     * Returns the most recent message the console received.
     */
    private static String last(ConsoleSender console) {
        return console.received().get(console.received().size() - 1);
    }
}
