/*
 * Checks how pets.yml is read. Empty sections fall back to built-ins, numeric settings below their
 * floors are raised, and pet entries with unknown or non-living types are dropped. Each test
 * rewrites pets.yml in the data folder, restarts the plugin, and compares the warnings it logged.
 */
package com.melrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelio.modules.pets.catalogue.PetSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

import stubserver.PlayerImpl;

class CatalogueTest extends PluginTest {

    private void restartWithPets(String yaml) throws Exception {
        Files.writeString(new File(plugin.getDataFolder(), "pets.yml").toPath(), yaml);
        restart();
    }

    private List<String> warnings() {
        // 19 is the length of "[MelreLio] WARNING ", so only the warning text is kept.
        return output.stream().filter(line -> line.startsWith("[MelreLio] WARNING ")).map(line -> line.substring(19)).toList();
    }

    @Test
    void emptyOrMissingSectionsFallBackToBuiltIns() throws Exception {
        restartWithPets("personalities: {}\nhome-styles: {}\nbond-tiers: {}\npets: {}\n");
        PlayerImpl alex = join("Alex");
        // With every section empty, adoption still works from the built-in cat, name and
        // personality.
        assertEquals("Welcome home, Companion! A Calm friend. (1/1)", said(alex, "pet adopt cat"));
        assertEquals(EntityType.CAT, petEntities().get(0).getType());
        String info = said(alex, "pet info");
        assertTrue(info.contains("Home style: Meadow") && info.contains("Bond: 0 (Sprout Bond)"), info);
        PetSettings settings = pets().catalogue().settings();
        assertEquals(40L, settings.tickIntervalTicks());
        assertEquals(120, settings.bondCap());
        assertEquals(90000L, settings.interactionBondCooldownMs());
        // Empty sections count as missing rather than as errors, so nothing is logged.
        assertEquals(List.of(), warnings());
    }

    @Test
    void valuesBelowTheirFloorsAreRaised() throws Exception {
        restartWithPets("settings:\n  tick-interval-ticks: 1\n  bond-cap: 5\n"
                + "  interaction-bond-cooldown-ms: 10\n  travel-bond-cooldown-ms: 60000\n");
        PetSettings settings = pets().catalogue().settings();
        // A tick interval of 1 is raised to 10 and a bond cap of 5 to 20. Only the cooldown gets a
        // warning, and the travel cooldown of 60000 is kept.
        assertEquals(10L, settings.tickIntervalTicks());
        assertEquals(20, settings.bondCap());
        assertEquals(15000L, settings.interactionBondCooldownMs());
        assertEquals(60000L, settings.travelBondCooldownMs());
        assertEquals(List.of("pets.yml: 'settings.interaction-bond-cooldown-ms' is 10 ms, below the minimum of "
                + "15000 ms — using the minimum instead."), warnings());
    }

    @Test
    void petsOfUnknownOrNonLivingTypesAreSkippedWithAWarning() throws Exception {
        // rex names no entity-type and spawns as a wolf, as the last assertion shows.
        restartWithPets("pets:\n  bolt:\n    entity-type: ARROW\n  ghost:\n    entity-type: GHOSTLY\n  rex:\n    lore: []\n");
        assertEquals(List.of(
                "pets.yml: pet 'bolt' has an unknown or non-living entity-type; skipping.",
                "pets.yml: pet 'ghost' has an unknown or non-living entity-type; skipping."), warnings());
        PlayerImpl alex = join("Alex");
        assertEquals("That pet type doesn't exist.", said(alex, "pet adopt bolt"));
        assertEquals("That pet type doesn't exist.", said(alex, "pet adopt ghost"));
        // Once pets lists its own entries, the built-in cat is no longer offered.
        assertEquals("That pet type doesn't exist.", said(alex, "pet adopt cat"));
        assertTrue(said(alex, "pet adopt rex").startsWith("Welcome home, Rex!"));
        assertEquals(EntityType.WOLF, petEntities().get(0).getType());
    }
}
