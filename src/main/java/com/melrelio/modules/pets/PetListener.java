/*
 * Forwards each player and chunk event to the matching PetService handler and adds no logic of its
 * own. The one exception is entity right-clicks, where it first asks the service whether the
 * entity is a pet. It holds only the service, so that service must exist before the listener is
 * registered.
 */
package com.melrelio.modules.pets;

import com.melrelio.modules.pets.service.PetService;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkLoadEvent;

/** Hands the server's player and chunk events to the {@link PetService}. */
public final class PetListener implements Listener {

    private final PetService service;

    public PetListener(PetService service) {
        this.service = service;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        service.handleJoin(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        service.handleQuit(event.getPlayer());
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        service.handleWorldChange(event.getPlayer());
    }

    /**
     * ignoreCancelled skips teleports already cancelled, so the pet is not moved toward a
     * destination the player never reaches.
     */
    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        service.handleTeleport(event.getPlayer(), event.getTo());
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        service.handleChunkLoad(event.getChunk());
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEntityEvent event) {
        // Entities that are not pets keep their normal interaction, and the event is left
        // untouched.
        if (!service.isPet(event.getRightClicked())) {
            return;
        }
        // The owner's click opens the pet's menu instead of the vanilla action (sitting, feeding).
        event.setCancelled(true);
        // Cancelling happens before the service looks at who clicked, so another player's click on
        // the pet is blocked as well.
        service.handleInteract(event.getPlayer(), event.getRightClicked());
    }
}
