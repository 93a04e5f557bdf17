/*
 * Checks the bond system through commands typed by players. It covers points from pet commands and
 * gifts, the announcement and console rewards when a tier is crossed, each tier's unlocks, the
 * cap, and cooldowns per source and per owner. ran counts exact console lines in the captured
 * output, so a reward granted twice would show a count of two.
 */
package com.melrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelio.pet.PetProfile;

import org.junit.jupiter.api.Test;

import stubserver.PlayerImpl;

class BondTest extends PluginTest {

    /** {@code from} sends the gift and {@code to} claims it with the token they were sent. */
    private String gift(PlayerImpl from, PlayerImpl to, String gift) {
        type(from, "petgift " + to.getName() + " " + gift);
        String notice = to.received().get(to.received().size() - 1);
        // The claim token is the last word of the newest message the receiver got.
        return said(to, "petgift claim " + notice.substring(notice.lastIndexOf(' ') + 1));
    }

    private long ran(String command) {
        return output.stream().filter(line -> line.equals("[CONSOLE ran] /" + command)).count();
    }

    @Test
    void crossingATierAnnouncesItRunsItsRewardAndUnlocksItsItems() {
        PlayerImpl alex = withCat("Alex");
        PetProfile cat = active(alex);
        // 22 points leaves the cat just short of the next tier, so Spin is still locked and no
        // cookie has been given.
        pets().bond().addDirect(alex, cat, 22);
        assertTrue(said(alex, "pet emote spin").contains("hasn't learned Spin"));
        assertEquals(0, ran("give Alex cookie 3"));
        String reply = said(alex, "pet name Mittens");
        // Naming adds 4 points, taking 22 to 26 and crossing the tier.
        assertEquals(26, cat.bondPoints());
        assertTrue(reply.contains("Your bond grew! Buddy Bond - Buddy"), reply);
        assertEquals(1, ran("give Alex cookie 3"));
        assertTrue(cat.hasUnlockedTitle("good_buddy") && cat.hasUnlockedCosmetic("leaf_collar"));
        assertTrue(said(alex, "pet emote spin").contains("Your pet does Spin!"));
    }

    @Test
    void jumpsRewardEachCrossedTierOnceAndBondStopsAtTheCap() throws Exception {
        // A treat worth 60 lands exactly on Companion's threshold; three reach past the cap.
        restartWith("pets.yml", "gifts.treat.bond-bonus", 60);
        PlayerImpl alex = withCat("Alex");
        PlayerImpl bea = join("Bea");
        PlayerImpl cleo = join("Cleo");
        PetProfile cat = active(alex);
        // One treat takes the bond from 0 to 60, crossing two tiers at once. Both of those tiers'
        // rewards run, but the top tier's cake does not.
        assertTrue(gift(bea, alex, "treat").contains("Your bond grew! Companion Bond"));
        assertEquals(60, cat.bondPoints());
        assertEquals(1, ran("give Alex cookie 3"));
        assertEquals(1, ran("give Alex golden_carrot 2"));
        assertEquals(0, ran("give Alex cake 1"));
        gift(cleo, alex, "treat");
        gift(join("Dan"), alex, "treat");
        // Three treats total 180 points, held at the cap of 120. By now each tier's reward has run
        // exactly once.
        assertEquals(120, cat.bondPoints());
        assertEquals(1, ran("give Alex cookie 3"));
        assertEquals(1, ran("give Alex golden_carrot 2"));
        assertEquals(1, ran("give Alex cake 1"));
        // The catalogue's title for a full bond, and the top tier's cosmetic.
        assertTrue(cat.hasUnlockedTitle("cherished") && cat.hasUnlockedCosmetic("heart_ribbon"));
        String reply = said(alex, "pet stay");
        assertEquals(120, cat.bondPoints());
        // At the cap a pet command adds nothing and sends no bond notice.
        assertFalse(reply.contains("bond"), reply);
    }

    @Test
    void eachBondSourceHasItsOwnCooldownForEachOwner() {
        PlayerImpl alex = withCat("Alex");
        PlayerImpl bea = withCat("Bea");
        type(alex, "pet stay");
        type(alex, "pet behind");
        // stay and behind together give 1 point, so the second falls within the first's cooldown.
        assertEquals(1, active(alex).bondPoints());
        type(alex, "pet name Mittens");
        // Naming still adds 4, so it has a cooldown separate from stay's.
        assertEquals(5, active(alex).bondPoints());
        type(bea, "pet stay");
        // Bea's first stay still earns a point, because cooldowns are kept per owner.
        assertEquals(1, active(bea).bondPoints());
    }
}
