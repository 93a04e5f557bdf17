/*
 * Drives the pet menu inventory with click events. A click is cancelled at once, its action runs
 * on the next tick, and the menu is then redrawn with the new state. The tests also cover the
 * cycle buttons, the stable slots with their switch and release buttons, and the buttons that
 * close the menu and send a clickable command prompt instead.
 */
package com.melrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelio.pet.PetMode;
import com.melrelio.pet.PetProfile;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.junit.jupiter.api.Test;

import stubserver.PlayerImpl;

class MenuTest extends PluginTest {

    @Test
    void aButtonRunsItsActionOnTheNextTickAndReopensTheMenu() {
        PlayerImpl alex = join("Alex");
        type(alex, "pet adopt cat");
        type(alex, "pet");
        // Slot 21 is the mode button. The click is cancelled so no item moves, and the mode stays
        // FOLLOW until tick(1) runs the action and redraws the slot as Stay.
        InventoryClickEvent click = new InventoryClickEvent(alex.openInventory(), 21);
        server.getPluginManager().callEvent(click);
        assertTrue(click.isCancelled());
        assertEquals(PetMode.FOLLOW, active(alex).mode());
        tick(1);
        assertEquals(PetMode.STAY, active(alex).mode());
        assertTrue(slot(alex, 21).startsWith("> Stay"));
        // Slot 25 prints the pet info, whose first line is the pet's name header.
        alex.click(25);
        tick(1);
        assertTrue(alex.received().contains("--- Whiskers ---"));
    }

    @Test
    void cycleButtonsChangeTitleTravelStyleAndCosmetic() {
        PlayerImpl alex = join("Alex");
        type(alex, "pet adopt cat");
        PetProfile cat = active(alex);
        type(alex, "pet");
        String style = cat.homeStyleId();
        // All four clicks are queued in the same tick and take effect together on tick(1): the
        // title cycles from "new_friend" to none, travel recall switches to teleport, and the home
        // style changes.
        for (int slot : new int[]{15, 16, 32, 33}) {
            alex.click(slot);
        }
        tick(1);
        assertEquals("", cat.titleId());
        assertEquals("teleport", cat.travelRecallMode());
        assertNotEquals(style, cat.homeStyleId());
        assertTrue(slot(alex, 16).contains("Teleport along"));
    }

    @Test
    void stableSlotsSwitchReleaseAndSuggestButtonsClose() {
        PlayerImpl alex = join("Alex");
        alex.grants().add("melrelio.slots.2");
        type(alex, "pet adopt cat");
        // Adopted in the same millisecond, the stable would order them by their random ids.
        active(alex).setAdoptedAt(1L);
        type(alex, "pet adopt fox");
        type(alex, "pet");
        // With two slots granted, the third stable slot is drawn as locked.
        assertTrue(slot(alex, 40).contains("locked"));
        alex.click(38);
        tick(1);
        assertEquals("cat", active(alex).definitionId());
        // Slot 45 releases the active cat, so the fox takes over and moves up to slot 1, leaving
        // slot 2 empty.
        alex.click(45);
        tick(1);
        assertEquals("fox", active(alex).definitionId());
        assertTrue(slot(alex, 39).startsWith("Slot 2: empty"));
        // The suggest button closes the menu at once and sends a clickable prompt rather than
        // running anything on the next tick.
        alex.click(41);
        assertNull(alex.openInventory());
        assertEquals("Click here to type the command.", alex.received().get(alex.received().size() - 1));
        type(alex, "pet");
        alex.click(49);
        assertNull(alex.openInventory());
    }

    @Test
    void withoutAPetTheAdoptButtonSuggestsTheCommand() {
        PlayerImpl alex = join("Alex");
        type(alex, "pet");
        // With no pet, slot 22 is the adopt button, which closes the menu and suggests the
        // command.
        alex.click(22);
        assertNull(alex.openInventory());
        assertEquals("Click here to type the command.", alex.received().get(0));
    }
}
