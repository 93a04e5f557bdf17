/*
 * Wires the pet feature into the plugin. Enable loads the catalogue, builds and starts the
 * service, then hands it to the service registry, an event listener and the "pet" command. Reload
 * re-reads the catalogue in place, and disable stops the service.
 */
package com.melrelio.modules.pets;

import com.melrelio.MelreLioPlugin;
import com.melrelio.module.Module;
import com.melrelio.modules.pets.catalogue.PetCatalogue;
import com.melrelio.modules.pets.service.PetService;

public final class PetsModule implements Module {

    private PetService service;

    @Override
    public String id() {
        return "pets";
    }

    @Override
    public void enable(MelreLioPlugin plugin) {
        PetCatalogue catalogue = new PetCatalogue(plugin);
        catalogue.load();

        service = new PetService(plugin, catalogue);
        service.start();
        plugin.services().register(PetService.class, service);

        plugin.getServer().getPluginManager()
                .registerEvents(new PetListener(service), plugin);

        new PetCommand(plugin, service).register("pet");
    }

    @Override
    public void reload() {
        if (service != null) {
            service.catalogue().load();
        }
    }

    @Override
    public void disable() {
        // A null service means enable has not run or disable already did, so reload and a repeated
        // disable do nothing.
        if (service != null) {
            service.stop();
            service = null;
        }
    }
}
