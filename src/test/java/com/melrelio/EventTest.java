/*
 * Drives the pet listener through the test server's events. It covers rejoining after the saved
 * bond was edited, quitting with and without a home, world changes, and teleports under each
 * recall mode. It also covers chunk loads that find duplicate or ownerless tagged cats, and
 * right-clicks by owners and others. Pets are found by distance, saved state is read straight from
 * pets-data.yml, and stray copies are made by spawning cats carrying the plugin's owner and id
 * tags.
 */
package com.melrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelio.pet.PetHome;
import com.melrelio.pet.PetMode;

import java.io.File;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Cat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import stubserver.PlayerImpl;

class EventTest extends PluginTest {

    private boolean near(Entity entity, PlayerImpl player) {
        // Under 3 blocks counts as near, compared squared so no square root is needed. The world
        // is compared by reference.
        return entity.getWorld() == player.getWorld() && entity.getLocation().distanceSquared(player.getLocation()) < 9;
    }

    private String saved(PlayerImpl owner, String petId, String key) {
        YamlConfiguration data = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "pets-data.yml"));
        // Saved pets sit under pets.<owner uuid>.companions.<pet id>, so key picks one field such
        // as definition or location.x.
        return data.getString("pets." + owner.getUniqueId() + ".companions." + petId + "." + key);
    }

    private PlayerInteractEntityEvent rightClick(PlayerImpl player, Entity entity) {
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(player, entity);
        // The event is returned after dispatch so tests can see whether a listener cancelled it.
        server.getPluginManager().callEvent(event);
        return event;
    }

    /** A cat bearing the plug-in's pet tags, as a stray copy left in the world would. */
    private Entity tagged(Location location, PlayerImpl owner, String petId) {
        return world().spawn(location, Cat.class, cat -> {
            cat.getPersistentDataContainer().set(new NamespacedKey(plugin, "pet_owner"), PersistentDataType.STRING,
                    owner.getUniqueId().toString());
            cat.getPersistentDataContainer().set(new NamespacedKey(plugin, "pet_id"), PersistentDataType.STRING, petId);
        }, SpawnReason.CUSTOM);
    }

    @Test
    void returningOwnersPetComesBackWithTheUnlocksItsBondEarned() throws Exception {
        PlayerImpl alex = withCat("Alex");
        String id = active(alex).petId();
        server.quit("Alex");
        // Edited while the server is down, as shut-down saves pets-data.yml.
        server.disablePlugins();
        File file = new File(plugin.getDataFolder(), "pets-data.yml");
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        // A bond of 30 is written while the plugin is off, so the rejoin must load it and unlock
        // Spin from it.
        data.set("pets." + alex.getUniqueId() + ".companions." + id + ".bond", 30);
        data.save(file);
        start();
        alex = join("Alex");
        assertTrue(active(alex).hasUnlockedEmote("spin"));
        // After twenty ticks exactly one pet exists, and it is beside Alex.
        tick(20);
        assertEquals(1, petEntities().size());
        assertTrue(near(pet(), alex));
    }

    @Test
    void quittingParksAHomePetAtHomeOrDespawnsThePetAndSaves() {
        PlayerImpl alex = withCat("Alex");
        PlayerImpl bea = withCat("Bea");
        String alexPet = active(alex).petId();
        String beaPet = active(bea).petId();
        // The home box runs 10 to 14 on x and z, so its floor centre is (10 + 14 + 1) / 2 = 12.5.
        active(alex).setHome(new PetHome("world", 10, 65, 10, 14, 66, 14));
        server.quit("Bea");
        // Bea's pet is removed when she quits, while Alex's stays, so one pet entity is left.
        assertEquals(1, petEntities().size());
        assertEquals("cat", saved(bea, beaPet, "definition"));
        server.quit("Alex");
        // Alex's pet is parked at the home's floor centre, which the saved location records as
        // 12.5 on both axes.
        assertEquals("12.5", saved(alex, alexPet, "location.x"));
        assertEquals("12.5", saved(alex, alexPet, "location.z"));
    }

    @Test
    void changingWorldBringsThePetToTheOwnerInTheNewWorldOnTheNextTick() {
        World other = server.createWorld("other");
        PlayerImpl alex = withCat("Alex");
        alex.teleport(new Location(other, 40.5, 65, 40.5));
        List<Entity> there = other.getEntities().stream().filter(entity -> entity.getType() != EntityType.PLAYER).toList();
        // Right after the world change no pet is in either world; it appears in the new one only
        // after ticks run.
        assertTrue(petEntities().isEmpty() && there.isEmpty());
        tick(20);
        there = other.getEntities().stream().filter(entity -> entity.getType() != EntityType.PLAYER).toList();
        assertEquals(1, there.size());
        assertTrue(near(there.get(0), alex));
        assertTrue(petEntities().isEmpty());
    }

    @Test
    void teleportRecallsAFollowingPetBehindOrHomeAndGivesTravelBondOnce() {
        PlayerImpl alex = withCat("Alex");
        alex.teleport(at(30.5, 0.5));
        assertTrue(near(pet(), alex));
        // The first teleport gives one travel point and a notice with a ten-square bar for 1 of
        // 120.
        assertEquals(1, active(alex).bondPoints());
        assertTrue(alex.received().contains("+1 bond ■■■■■■■■■■ 1/120"), alex.received()::toString);
        // "home" without a home falls back to following.
        active(alex).setTravelRecallMode("home");
        alex.teleport(at(60.5, 0.5));
        assertTrue(near(pet(), alex));
        // This teleport adds nothing, held back by the travel cooldown.
        assertEquals(1, active(alex).bondPoints());
        PetHome home = new PetHome("world", 10, 65, 10, 14, 66, 14);
        active(alex).setHome(home);
        alex.teleport(at(30.5, 30.5));
        // With a home set, home mode puts the pet inside its box and switches it to cage mode.
        assertTrue(home.contains(pet().getLocation()));
        assertEquals(PetMode.CAGE, active(alex).mode());
        // A staying pet is not recalled.
        type(alex, "pet stay");
        Location anchor = pet().getLocation();
        alex.teleport(at(40.5, 40.5));
        // Locations are compared as strings, so every coordinate must match exactly.
        assertEquals(anchor.toString(), pet().getLocation().toString());
    }

    @Test
    void loadingAChunkKeepsOneCopyOfAPetAndRemovesOrphans() {
        PlayerImpl alex = withCat("Alex");
        PlayerImpl bea = join("Bea");
        String id = active(alex).petId();
        Location far = at(200.5, 200.5);
        Entity first = tagged(far, alex, id);
        Entity second = tagged(far, alex, id);
        Entity orphan = tagged(far, alex, "released");
        Entity stray = world().spawn(far, Cat.class, null, SpawnReason.CUSTOM);
        bea.teleport(far);
        // Bea's teleport brings the far area in, and one tick follows before the checks.
        tick(1);
        // Exactly one of the two copies with the live id survives, whichever it is.
        assertNotEquals(first.isValid(), second.isValid());
        // A tagged cat whose id matches no pet of the owner is removed, and the untagged cat is
        // left alone.
        assertFalse(orphan.isValid());
        assertTrue(stray.isValid());
    }

    @Test
    void rightClickOnOwnPetBondsGreetsAndOpensTheJournalButNotForOthers() {
        PlayerImpl alex = withCat("Alex");
        PlayerImpl bea = join("Bea");
        Entity pet = pet();
        // Bea's click on Alex's pet is cancelled too, but it opens nothing, sends nothing and adds
        // no bond.
        assertTrue(rightClick(bea, pet).isCancelled());
        assertNull(bea.openInventory());
        assertTrue(bea.received().isEmpty());
        assertEquals(0, active(alex).bondPoints());
        assertTrue(rightClick(alex, pet).isCancelled());
        assertEquals(1, active(alex).bondPoints());
        assertTrue(alex.received().contains("Whiskers nuzzles you happily."));
        assertEquals("Pet Journal", plain(alex.openInventory().title()));
        Entity stray = world().spawn(at(3.5, 3.5), Cat.class, null, SpawnReason.CUSTOM);
        // A cat without pet tags keeps its normal interaction.
        assertFalse(rightClick(alex, stray).isCancelled());
    }
}
