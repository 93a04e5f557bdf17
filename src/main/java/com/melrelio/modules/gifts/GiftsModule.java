package com.melrelio.modules.gifts;

import com.melrelio.MelreLioPlugin;
import com.melrelio.module.Module;
import com.melrelio.module.ModuleDependencyException;
import com.melrelio.modules.pets.service.PetService;

/**
 * The gifts module. Players send each other virtual gifts (bond boosts for the
 * recipient's active pet); the recipient claims them with {@code /petgift
 * claim}. Depends on the {@code pets} module, whose {@code PetService} it uses
 * to apply gifts — it stays off when pets is disabled.
 */
public final class GiftsModule implements Module {

    @Override
    public String id() {
        return "gifts";
    }

    @Override
    public void enable(MelreLioPlugin plugin) throws ModuleDependencyException {
        // PetService exists only if the pets module enabled first. Pets must therefore be
        // registered before gifts, or this throws and gifts stay off.
        PetService pets = plugin.services().get(PetService.class).orElseThrow(() ->
                new ModuleDependencyException(
                        "the 'pets' module is disabled; gifts are applied to a player's "
                                + "active pet and cannot run without it."));
        // Created only after the dependency check, so a disabled gifts module registers no service
        // or command.
        GiftService gifts = new GiftService(plugin, pets);
        plugin.services().register(GiftService.class, gifts);
        new GiftCommand(plugin, gifts).register("petgift");
    }
}
