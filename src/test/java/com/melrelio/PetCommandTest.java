package com.melrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import stubserver.PlayerImpl;

class PetCommandTest extends PluginTest {

    @Test
    void adoptSpawnsTheNewPetAsActive() {
        PlayerImpl alex = join("Alex");
        assertTrue(said(alex, "pet adopt cat").contains("Whiskers"));
        assertEquals("cat", active(alex).definitionId());
        assertEquals(1, petEntities().size());
    }
}
