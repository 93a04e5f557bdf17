/*
 * Checks how modules are switched on and off: config flags that disable gifts or pets, the rule
 * that gifts cannot run without pets, reloading messages and pets from disk, and the
 * ModuleManager's start, reload and stop order. Most tests restart the plugin with an edited
 * config and then inspect the log, the service registry and the command replies. The last test
 * drives a bare ModuleManager with recording modules to pin down the call order.
 */
package com.melrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelio.module.Module;
import com.melrelio.module.ModuleDependencyException;
import com.melrelio.module.ModuleManager;
import com.melrelio.modules.gifts.GiftService;
import com.melrelio.modules.pets.service.PetService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubserver.PlayerImpl;

class ModulesTest extends PluginTest {

    @Test
    void giftsCanBeSwitchedOffWhilePetsRun() throws Exception {
        // Disabling gifts alone is logged, leaves no GiftService registered, and makes /petgift
        // answer any argument with a usage line, while pets keep working.
        restartWith("config.yml", "modules.gifts.enabled", false);
        assertTrue(output.contains("[MelreLio] Module 'gifts' disabled by config."));
        assertTrue(plugin.services().get(GiftService.class).isEmpty());
        PlayerImpl bea = join("Bea");
        assertEquals("/petgift <player> <gift> [note] | list | claim <token>", said(bea, "petgift reload"));
        assertTrue(said(bea, "pet adopt cat").startsWith("Welcome home"));
    }

    @Test
    void giftsStayOffWithOneWarningWhenPetsAreOff() throws Exception {
        // Disabling pets produces exactly one warning and no exception in the log. Gifts stay off
        // as well because they apply to an active pet.
        restartWith("config.yml", "modules.pets.enabled", false);
        assertEquals(List.of("[MelreLio] WARNING Module 'gifts' stays off: the 'pets' module is disabled; "
                        + "gifts are applied to a player's active pet and cannot run without it."),
                output.stream().filter(line -> line.contains("WARNING") || line.contains("Exception")).toList());
        assertTrue(plugin.services().get(PetService.class).isEmpty());
        assertTrue(plugin.services().get(GiftService.class).isEmpty());
        PlayerImpl bea = join("Bea");
        assertFalse(said(bea, "petgift list").contains("gifts"));
        assertFalse(said(bea, "pet adopt cat").contains("Welcome"));
        assertTrue(petEntities().isEmpty());
    }

    @Test
    void reloadRereadsMessagesAndPetsForAdminsOnly() throws Exception {
        PlayerImpl alex = join("Alex");
        PlayerImpl bea = join("Bea");
        // The files are edited on disk while the plugin runs. The old message is still served
        // until a reload rereads them.
        edit("messages.yml", "You have no gifts waiting.", "Nothing for you yet.");
        edit("pets.yml", "default-name: \"Whiskers\"", "default-name: \"Mittens\"");

        // Bea has no admin permission, so she gets the server's standard refusal and nothing is
        // reloaded.
        assertEquals("I'm sorry, but you do not have permission to perform this command.", said(bea, "melrelio reload"));
        assertEquals("You have no gifts waiting.", said(bea, "petgift list"));
        server.dispatchCommand(server.getConsoleSender(), "melrelio reload");
        // The reload reply names the active modules in registration order.
        assertEquals("[console] MelreLio reloaded. Active modules: pets, gifts", output.get(output.size() - 1));
        assertEquals("Nothing for you yet.", said(bea, "petgift list"));
        assertTrue(said(bea, "pet adopt cat").startsWith("Welcome home, Mittens!"));

        // With the admin permission, Alex can reload from the game, and a bare /melrelio shows its
        // usage.
        alex.grants().add("melrelio.admin");
        assertEquals("Usage: /melrelio reload", said(alex, "melrelio"));
        assertEquals("MelreLio reloaded. Active modules: pets, gifts", said(alex, "melrelio reload"));
    }

    @Test
    void modulesStopInReverseOrderAndOnlyIfTheyStarted() {
        List<String> calls = new ArrayList<>();
        ModuleManager manager = new ModuleManager(plugin);
        manager.register(recording("pets", calls, false));
        manager.register(recording("needy", calls, true));
        manager.register(recording("gifts", calls, false));
        manager.enableAll();
        manager.reloadAll();
        manager.disableAll();
        manager.disableAll();
        assertEquals(List.of("enable pets", "enable needy", "enable gifts", "reload pets", "reload gifts",
                "disable gifts", "disable pets"), calls);
    }

    /**
     * Builds a module that records each lifecycle call as "<verb> <id>". When missingDependency is
     * set, it fails enable with ModuleDependencyException after recording the call.
     */
    private Module recording(String id, List<String> calls, boolean missingDependency) {
        return new Module() {
            @Override
            public String id() {
                return id;
            }

            @Override
            public void enable(MelreLioPlugin plugin) throws ModuleDependencyException {
                calls.add("enable " + id);
                if (missingDependency) {
                    throw new ModuleDependencyException("needs something");
                }
            }

            @Override
            public void reload() {
                calls.add("reload " + id);
            }

            @Override
            public void disable() {
                calls.add("disable " + id);
            }
        };
    }

    /**
     * Asserts the old text is present first, so a changed default file fails the test instead of
     * leaving the file unedited.
     */
    private void edit(String file, String from, String to) throws Exception {
        Path path = new File(plugin.getDataFolder(), file).toPath();
        String text = Files.readString(path);
        assertTrue(text.contains(from));
        Files.writeString(path, text.replace(from, to));
    }
}
