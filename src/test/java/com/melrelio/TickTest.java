/*
 * Runs the plug-in's per-tick pet behaviour on the in-memory server set up by PluginTest. Each
 * test adopts a cat with withCat, then moves the pet, its owner or a block, and advances time with
 * tick. It then checks the pet entity's place, its sitting and AI state, the profile's bond points
 * or the lines sent to a player. pet() takes the first non-player entity, so it relies on the
 * world holding only one unless a test counts them.
 */
package com.melrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelio.pet.PetHome;
import com.melrelio.pet.PetMode;
import com.melrelio.pet.PetProfile;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Sittable;
import org.junit.jupiter.api.Test;

import stubserver.PlayerImpl;

class TickTest extends PluginTest {

    /**
     * An inclusive box from 0 to 4 on X and Z and 65 to 66 on Y. PetHomeRulesTest shows that
     * contains takes the whole far block, so x and z from 0 up to but not including 5 lie inside,
     * and a new player's spawn column at x 0.5, z 0.5 is within it.
     */
    private final PetHome home = new PetHome("world", 0, 65, 0, 4, 66, 4);

    @Test
    void followingPetIsBroughtBehindItsOwnerFromFarAndFromNear() {
        PlayerImpl alex = withCat("Alex");
        // Two starts: from (40.5, 40.5) the pet is about 56.6 blocks from Alex at (0.5, 0.5), and
        // from (6.5, 0.5) it is exactly 6. After 40 ticks both must end with distanceSquared below
        // 9, that is under 3 blocks.
        for (Location away : new Location[]{at(40.5, 40.5), at(6.5, 0.5)}) {
            pet().teleport(away);
            tick(40);
            Location spot = pet().getLocation();
            // Alex faces +Z, so behind him is -Z.
            assertTrue(spot.distanceSquared(alex.getLocation()) < 9, spot::toString);
            assertTrue(spot.getZ() < alex.getLocation().getZ(), spot::toString);
        }
    }

    @Test
    void stayingPetSitsWithoutAiAtItsAnchorWhileTheOwnerWalksOff() {
        PlayerImpl alex = withCat("Alex");
        type(alex, "pet stay");
        LivingEntity pet = (LivingEntity) pet();
        Location anchor = pet.getLocation();
        alex.teleport(at(12.5, 0.5));
        pet.teleport(anchor.clone().add(4, 0, 4));
        tick(20);
        assertTrue(pet.getLocation().distanceSquared(anchor) < 1, pet.getLocation()::toString);
        assertTrue(((Sittable) pet).isSitting());
        assertFalse(pet.hasAI());
        // Only the mode change's bond: the pet is too far from Alex for proximity bond.
        assertEquals(1, active(alex).bondPoints());
        // Under a one-block ceiling the pet keeps its spot instead of climbing onto the roof.
        world().getBlockAt(anchor.getBlockX(), anchor.getBlockY() + 2, anchor.getBlockZ()).setType(Material.DIRT);
        tick(40);
        assertEquals(anchor.getBlockY(), pet.getLocation().getBlockY());
    }

    @Test
    void homePetOutsideItsBoxIsReturnedInside() {
        PlayerImpl alex = withCat("Alex");
        active(alex).setHome(home);
        type(alex, "pet cage");
        // Twice: the second time the pet cannot just wander back in (wander has a cool-down).
        for (int i = 0; i < 2; i++) {
            pet().teleport(at(20.5, 20.5));
            tick(40);
            assertTrue(home.contains(pet().getLocation()), pet().getLocation()::toString);
        }
    }

    @Test
    void offlineOwnersHomePetIsOutOnlyWhileSomeoneIsNear() {
        PlayerImpl alex = withCat("Alex");
        PlayerImpl bea = join("Bea");
        active(alex).setHome(home);
        type(alex, "pet cage");
        // 60 blocks off: beyond home-activation-distance (48) yet the home's chunk stays loaded.
        bea.teleport(at(60.5, 0.5));
        server.quit("Alex");
        tick(20);
        assertTrue(petEntities().isEmpty());
        // Measured from the box's centre at (2.5, 2.5), Bea at (10.5, 0.5) is about 8.2 blocks
        // off, inside the 48, while at (60.5, 0.5) she is about 58 off; the pet must appear for
        // the first and vanish again for the second.
        bea.teleport(at(10.5, 0.5));
        tick(40);
        assertEquals(1, petEntities().size());
        assertTrue(home.contains(pet().getLocation()));
        bea.teleport(at(60.5, 0.5));
        tick(40);
        assertTrue(petEntities().isEmpty());
    }

    @Test
    void missingPetIsRespawnedNearItsOwnerTwentyTicksAfterStartThenEveryForty() {
        PlayerImpl alex = withCat("Alex");
        // Counting ticks from adoption, the first removal is answered on tick 20; the pet is then
        // removed at once and returns on tick 60. Respawn thus fits a check at tick 20 and then 40
        // ticks apart, and tick(wait - 1) proves nothing appears a tick early.
        for (int wait : new int[]{20, 40}) {
            pet().remove();
            tick(wait - 1);
            assertTrue(petEntities().isEmpty());
            tick(1);
            assertEquals(1, petEntities().size());
            assertTrue(pet().getLocation().distanceSquared(alex.getLocation()) < 9);
        }
    }

    @Test
    void bondGrowsFromProximityCampfireAndHomeEachOncePerCooldown() {
        PlayerImpl alex = withCat("Alex");
        PetProfile cat = active(alex);
        cat.setFavoriteBiome("forest");
        // Bond after each step: 1 after 20 ticks near Alex, 2 after 60 with the campfire at (1,
        // 65, 0), 3 after 100 from the home, and still 3 after 140.
        tick(20);
        assertEquals(1, cat.bondPoints());
        world().getBlockAt(1, 65, 0).setType(Material.CAMPFIRE);
        tick(40);
        assertEquals(2, cat.bondPoints());
        assertTrue(alex.received().contains("Whiskers curls up by the warm fire."));
        // A home far from Alex and the campfire: only the home gives bond now.
        cat.setHome(new PetHome("world", 20, 65, 20, 24, 66, 24));
        // Set on the profile rather than typed; in the stay test the command itself earned a bond
        // point, which would upset this count.
        cat.setMode(PetMode.CAGE);
        tick(40);
        assertEquals(3, cat.bondPoints());
        tick(40);
        assertEquals(3, cat.bondPoints());
    }

    @Test
    void aPetByACampfireGivesNoBondWhileItsOwnerIsInAnotherWorld() {
        PlayerImpl alex = withCat("Alex");
        type(alex, "pet stay");
        world().getBlockAt(1, 65, 0).setType(Material.CAMPFIRE);
        // A distance taken across the two worlds throws in Location.distanceSquared; if that
        // reached the log as SEVERE, PluginTest's after-each check would fail the test.
        alex.teleport(new Location(server.createWorld("other"), 0.5, 65, 0.5));
        tick(20);
        assertEquals(1, petEntities().size());
        assertEquals(1, active(alex).bondPoints());
    }

    @Test
    void favouriteBiomeIsDiscoveredWhereThePetIsAndMoodsShowInInfo() {
        PlayerImpl alex = withCat("Alex");
        PlayerImpl bea = join("Bea");
        bea.teleport(at(100.5, 0.5));
        type(bea, "pet adopt cat");
        PetProfile alexCat = active(alex);
        alexCat.setFavoriteBiome("plains");
        alexCat.setPersonalityId("playful");
        alexCat.setHomeStyleId("meadow");
        active(bea).setFavoriteBiome("forest");
        active(bea).setHomeStyleId("meadow");
        world().getBlockAt(101, 65, 0).setType(Material.CAMPFIRE);
        // The favourite is already set, yet info reports it as not found until a tick has passed
        // with the pet there.
        assertTrue(said(alex, "pet info").contains("Favourite biome: Not found yet"));
        tick(20);
        assertTrue(alex.received().contains("Whiskers loves it here in Plains!"));
        String alexInfo = said(alex, "pet info");
        assertTrue(alexInfo.contains("Favourite biome: Plains") && alexInfo.contains("Mood: Excited"), alexInfo);
        String beaInfo = said(bea, "pet info");
        assertTrue(beaInfo.contains("Favourite biome: Not found yet") && beaInfo.contains("Mood: Cozy"), beaInfo);
    }
}
