/*
 * Exercises the /petgift command on the stub server: sending to online and offline players, the
 * checks that refuse a send, claiming a pending gift onto the recipient's active pet, and the
 * config and data file behind it. Each test joins players, issues commands through the shared
 * harness, then asserts on replies, received messages, the saved YAML and the pet's state. Claim
 * tokens cannot be known in advance, so tests read them from the notice or from the recipient's
 * listing.
 */
package com.melrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelio.pet.PetProfile;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import stubserver.PlayerImpl;

class GiftTest extends PluginTest {

    /** A new player sends the gift; returns the token the recipient was told or has pending. */
    private String gift(String from, PlayerImpl to, String gift) {
        PlayerImpl sender = join(from);
        assertTrue(said(sender, "petgift " + to.getName() + " " + gift).startsWith("You sent"));
        return lastToken(said(to, "petgift list"));
    }

    @Test
    void giftsReachOnlineAndOfflinePlayers() {
        PlayerImpl alex = join("Alex");
        PlayerImpl bea = join("Bea");
        assertEquals("You have no gifts waiting.", said(bea, "petgift list"));

        // The recipient name matches regardless of case ("bea" reaches Bea). The note words after
        // the gift id are saved joined by single spaces, so "you   rock" is read back from the
        // data file as "you rock".
        assertEquals("You sent Tasty Treat to Bea!", said(alex, "petgift bea treat you   rock"));
        String told = bea.received().get(bea.received().size() - 1);
        assertTrue(told.startsWith("Alex sent you Tasty Treat! Claim it with /petgift claim "), told);
        // The notice ends with the claim token, so the text after its last space is the token
        // itself.
        String token = told.substring(told.lastIndexOf(' ') + 1);
        // Pending gifts are stored under gifts.<recipient uuid>.<token>, with the note as a child
        // key.
        YamlConfiguration data = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "gifts-data.yml"));
        assertEquals("you rock", data.getString("gifts." + bea.getUniqueId() + "." + token + ".note"));

        PlayerImpl cy = join("Cy");
        // Once Bea has quit, the send still succeeds but adds nothing to her received messages.
        // The gift only shows up in her listing after she rejoins.
        server.quit("Bea");
        int heard = bea.received().size();
        assertEquals("You sent Heart Ribbon to Bea!", said(cy, "petgift Bea ribbon"));
        assertEquals(heard, bea.received().size());
        join("Bea");
        String list = said(bea, "petgift list");
        // Each listing line reads "<gift> from <sender> - <reward summary> (/petgift claim
        // <token>)", and the gifts appear in the order they were sent.
        assertTrue(list.startsWith("Your pending gifts:\nTasty Treat from Alex - +5 bond (/petgift claim " + token + ")"), list);
        assertTrue(list.contains("Heart Ribbon from Cy - +8 bond, Heart Ribbon cosmetic (/petgift claim "), list);
    }

    @Test
    void refusedSendsCostNoCooldownButASentOneDoes() {
        PlayerImpl alex = join("Alex");
        join("Bea");
        // Each of these refusals comes before a gift is sent, so none of them starts the cooldown.
        // Only the successful treat does, and the 30s wait then blocks the letter.
        assertTrue(said(alex, "petgift Bea").startsWith("Usage: /petgift <player> <gift> [note]"));
        assertEquals("Usage: /petgift claim <token>", said(alex, "petgift claim"));
        assertEquals("There is no gift called nope.", said(alex, "petgift Bea nope"));
        assertEquals("You don't have permission to do that.", said(alex, "petgift Bea golden_bone"));
        assertEquals("You can't send a gift to Nobody.", said(alex, "petgift Nobody treat"));
        // Sending to yourself is refused even when your name is typed in a different case.
        assertEquals("You can't send a gift to alex.", said(alex, "petgift alex treat"));
        assertEquals("You sent Tasty Treat to Bea!", said(alex, "petgift Bea treat"));
        assertEquals("Please wait 30s before sending another gift.", said(alex, "petgift Bea letter"));

        PlayerImpl cy = join("Cy");
        // Golden Bone is gated by this permission, which is why Alex was refused it above.
        cy.grants().add("melrelio.gifts.golden");
        assertEquals("You sent Golden Bone to Bea!", said(cy, "petgift Bea golden_bone"));
        // The console has no player or pet, so it is turned away before any gift lookup.
        server.dispatchCommand(server.getConsoleSender(), "petgift Bea treat");
        assertEquals("[console] Only players can use this command.", output.get(output.size() - 1));
    }

    @Test
    void claimAppliesTheGiftToTheActivePetOnce() {
        PlayerImpl bea = join("Bea");
        String letter = gift("Alex", bea, "letter");
        // A claim with no active pet leaves the gift pending rather than consuming it.
        assertEquals("You need an active pet to claim this gift. It stays waiting for you.", said(bea, "petgift claim " + letter));
        assertTrue(said(bea, "petgift list").contains("Friendship Letter from Alex"));

        type(bea, "pet adopt cat");
        // Tokens match regardless of case.
        assertTrue(said(bea, "petgift claim " + letter.toUpperCase()).endsWith("Your pet loved the Friendship Letter! (+10 bond)"));
        PetProfile pet = active(bea);
        // The letter adds 10 bond, a keepsake and the "cherished" title. The title is only
        // unlocked, so the equipped title stays "new_friend".
        assertEquals(10, pet.bondPoints());
        assertTrue(pet.hasUnlockedTitle("cherished"));
        assertEquals("new_friend", pet.titleId());
        assertTrue(pet.keepsakes().contains("letter"));
        // A claimed token is removed, so claiming it a second time fails.
        assertEquals("That gift code is not valid.", said(bea, "petgift claim " + letter));
        assertEquals("You have no gifts waiting.", said(bea, "petgift list"));

        PlayerImpl cy = join("Cy");
        cy.grants().add("melrelio.gifts.golden");
        String bone = gift("Cy", bea, "golden_bone");
        String ribbon = gift("Dan", bea, "ribbon");
        // Only the recipient can claim a token; Cy sent the bone but cannot redeem it.
        assertEquals("That gift code is not valid.", said(cy, "petgift claim " + bone));
        assertTrue(said(bea, "petgift claim " + bone).contains("Your pet loved the Golden Bone! (+20 bond)"));
        // Golden Bone rewards include console /give commands aimed at the claiming player.
        assertTrue(output.contains("[CONSOLE ran] /give Bea golden_apple 1"));
        assertTrue(output.contains("[CONSOLE ran] /give Bea cookie 3"));
        type(bea, "petgift claim " + ribbon);
        // 10 from the letter + 20 from the bone + 8 from the ribbon gives 38.
        assertEquals(38, pet.bondPoints());
        assertTrue(pet.hasUnlockedCosmetic("heart_ribbon"));
        assertTrue(pet.keepsakes().containsAll(java.util.List.of("letter", "golden_bone", "ribbon")));
    }

    @Test
    void theCooldownComesFromConfig() throws Exception {
        // With the send cooldown set to 0 ms, the same sender can send twice in a row.
        restartWith("config.yml", "modules.gifts.send-cooldown-ms", 0);
        PlayerImpl alex = join("Alex");
        join("Bea");
        assertEquals("You sent Tasty Treat to Bea!", said(alex, "petgift Bea treat"));
        assertEquals("You sent Tasty Treat to Bea!", said(alex, "petgift Bea treat"));
    }

    @Test
    void aGiftThatLeftTheCatalogueIsListedByIdAndDiscardedOnClaim() throws Exception {
        PlayerImpl bea = join("Bea");
        type(bea, "pet adopt cat");
        String token = gift("Alex", bea, "ribbon");
        restartWith("pets.yml", "gifts.ribbon", null);
        bea = join("Bea");
        // After the ribbon is removed from pets.yml, the pending entry is listed by its raw id
        // with an empty reward summary, which leaves two spaces after the dash.
        assertEquals("Your pending gifts:\nribbon from Alex -  (/petgift claim " + token + ")", said(bea, "petgift list"));
        // Claiming a gift that is no longer in the catalogue discards it as an invalid code and
        // leaves the pet's bond at 0.
        assertEquals("That gift code is not valid.", said(bea, "petgift claim " + token));
        assertEquals("You have no gifts waiting.", said(bea, "petgift list"));
        assertEquals(0, active(bea).bondPoints());
    }
}
