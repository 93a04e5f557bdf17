/*
 * Checks that pets and pending gifts written before a restart read back unchanged. One test
 * follows gameplay state across the restart. The other sets nearly every pet field through
 * commands and then compares a text snapshot of all stored profiles taken before and after.
 */
package com.melrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelio.pet.PetMode;
import com.melrelio.pet.PetProfile;

import java.util.List;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import stubserver.PlayerImpl;

class PersistenceTest extends PluginTest {

    @Test
    void petsAndPendingGiftsSurviveARestart() throws Exception {
        PlayerImpl alex = join("Alex");
        PlayerImpl bea = join("Bea");
        type(alex, "pet adopt cat");
        type(bea, "pet adopt fox");
        type(alex, "petgift Bea treat");
        type(join("Cy"), "petgift Bea letter");
        String letter = lastToken(said(bea, "petgift list"));
        // Bea claims the letter before the restart, so afterwards she has 10 bond and only the
        // treat is still pending.
        type(bea, "petgift claim " + letter);
        String cat = active(alex).petId();

        restart();
        alex = join("Alex");
        bea = join("Bea");
        assertEquals(cat, active(alex).petId());
        assertEquals("cat", active(alex).definitionId());
        assertEquals(10, active(bea).bondPoints());
        String list = said(bea, "petgift list");
        assertTrue(list.startsWith("Your pending gifts:\nTasty Treat from Alex"), list);
        // Two lines means the listing header plus one remaining gift.
        assertEquals(2, list.split("\n").length, list);
        String treat = lastToken(list);
        assertTrue(said(bea, "petgift claim " + treat).endsWith("(+5 bond)"));
    }

    @Test
    void everySavedFieldComesBackTheSame() throws Exception {
        PlayerImpl alex = join("Alex");
        alex.grants().add("melrelio.slots.2");
        type(alex, "pet adopt cat");
        type(alex, "pet adopt fox");
        // The later of the two in load order, so a lost active flag would not fall back to it.
        PetProfile chosen = List.copyOf(pets().store().all(alex.getUniqueId())).get(1);
        type(alex, "pet switch " + chosen.petId());
        // The name has a space, so the rename must keep every argument word.
        type(alex, "pet name Mochi Moo");
        type(alex, "pet pos1");
        alex.teleport(new Location(world(), 3.5, 66, 4.5));
        type(alex, "pet pos2");
        assertTrue(said(alex, "pet savehome").startsWith("Home saved"));
        type(alex, "pet stay");
        type(join("Bea"), "petgift Alex letter");
        String token = lastToken(said(alex, "petgift list"));
        // Claiming the letter also sets bond, a keepsake and an unlocked title, so those fields
        // are covered too.
        type(alex, "petgift claim " + token);

        PetProfile pet = active(alex);
        assertEquals(chosen.petId(), pet.petId());
        assertEquals("Mochi Moo", pet.customName());
        assertEquals(PetMode.STAY, pet.mode());
        assertNotNull(pet.home());
        assertTrue(pet.bondPoints() >= 10 && pet.keepsakes().contains("letter") && pet.hasUnlockedTitle("cherished"));
        String before = fields(alex);

        restart();
        assertEquals(before, fields(alex));
    }

    /**
     * Writes one line per stored profile, in the store's order, with every saved property joined
     * by " | ". Any field that is lost, changed or reordered on reload changes the string.
     */
    private String fields(PlayerImpl owner) {
        StringBuilder text = new StringBuilder();
        for (PetProfile p : pets().store().all(owner.getUniqueId())) {
            text.append(String.join(" | ", p.petId(), String.valueOf(p.active()), p.definitionId(), p.customName(),
                    p.mode().name(), String.valueOf(p.home()), String.valueOf(p.bondPoints()), String.valueOf(p.adoptedAt()),
                    p.personalityId(), p.homeStyleId(), p.titleId(), p.activeCosmeticId(), p.travelRecallMode(),
                    p.favoriteBiome() + p.favoriteBiomeDiscovered(), p.unlockedTitles().toString(),
                    p.unlockedCosmetics().toString(), p.unlockedEmotes().toString(), p.keepsakes().toString())).append('\n');
        }
        return text.toString();
    }
}
