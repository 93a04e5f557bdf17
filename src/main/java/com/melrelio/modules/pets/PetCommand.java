/*
 * Dispatches /pet subcommands to PetService. Admin subcommands are matched first, before any
 * player or USE check, so the console can run them with only ADMIN. Every other subcommand needs a
 * player holding USE, and a bare /pet opens the menu. Aliases share a switch case. Tab completion
 * offers the player subcommands, adds the admin ones for holders of ADMIN, and takes
 * second-argument suggestions from the service.
 */
package com.melrelio.modules.pets;

import com.melrelio.MelreLioPlugin;
import com.melrelio.command.AbstractCommand;
import com.melrelio.command.CommandException;
import com.melrelio.modules.pets.service.PetService;
import com.melrelio.pet.PetMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The single {@code /pet} entry point for the pets module. Subcommands cover
 * adoption, following behaviour, home management, selection, naming, and
 * (as an admin) recovery tools. Player-only subcommands require
 * {@link #USE}; recovery subcommands require {@link #ADMIN}.
 */
public final class PetCommand extends AbstractCommand {

    /**
     * Checked for every non-admin subcommand, including the bare /pet menu.
     */
    public static final String USE = "melrelio.pet.use";
    /**
     * The only permission checked for cleanup, debug and forceremove; USE is not required for
     * them.
     */
    public static final String ADMIN = "melrelio.pet.admin";

    private final PetService service;

    public PetCommand(MelreLioPlugin plugin, PetService service) {
        super(plugin);
        this.service = service;
    }

    @Override
    protected void run(CommandSender sender, String label, String[] args) throws CommandException {
        // Admin recovery subcommands may be run from console.
        if (args.length >= 1 && isAdminSub(args[0])) {
            // Returns early so that console senders never reach requirePlayer below.
            runAdmin(sender, args);
            return;
        }

        // Player before permission: a console sender stops here with the player-only error.
        Player player = requirePlayer(sender);
        requirePermission(player, USE);

        if (args.length == 0) {
            service.openMenu(player); // open the Pet Journal / Stable
            return;
        }

        // Locale.ROOT keeps the matching independent of the server locale, so "INFO" still
        // lowercases to "info" under locales with special casing rules.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "menu", "journal", "stable", "list" -> service.openMenu(player);
            case "adopt", "buy" -> {
                if (args.length < 2) {
                    throw new CommandException("pets.usage.adopt");
                }
                service.adopt(player, args[1]);
            }
            case "switch", "select" -> {
                if (args.length < 2) {
                    throw new CommandException("pets.usage.switch");
                }
                service.switchPet(player, args[1]);
            }
            case "behind", "follow" -> service.setMode(player, PetMode.FOLLOW);
            case "stay", "sit" -> service.setMode(player, PetMode.STAY);
            case "cage", "home" -> service.setMode(player, PetMode.CAGE);
            case "tphere" -> service.teleportToPlayer(player);
            // Shares the teleport-home behaviour between the cage and home spellings.
            case "tpcage", "tphome" -> service.teleportHome(player, true);
            case "pos1" -> service.setPos1(player);
            case "pos2" -> service.setPos2(player);
            case "savecage", "savehome" -> service.saveHome(player);
            case "name", "rename" -> {
                if (args.length < 2) {
                    throw new CommandException("pets.usage.name");
                }
                // Joins every word after the subcommand, so "/pet name Sir Fluff" yields the name
                // "Sir Fluff".
                String newName = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                service.rename(player, newName);
            }
            // With no emote id, the service picks the next emote; otherwise the given id is used.
            case "emote" -> {
                if (args.length < 2) {
                    service.emoteNext(player);
                } else {
                    service.emote(player, args[1]);
                }
            }
            case "release", "remove" -> service.release(player);
            case "info" -> service.sendInfo(player);
            // An unknown subcommand is reported through the usage message rather than ignored.
            default -> throw new CommandException("pets.usage.unknown");
        }
    }

    private void runAdmin(CommandSender sender, String[] args) throws CommandException {
        // Checked on the raw sender, so it applies to console and players alike.
        requirePermission(sender, ADMIN);
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "cleanup" -> service.cleanup(sender);
            case "debug" -> service.debugSummary(sender);
            case "forceremove" -> {
                if (args.length < 2) {
                    throw new CommandException("pets.usage.forceremove");
                }
                service.forceRemove(sender, args[1]);
            }
            default -> throw new CommandException("pets.usage.unknown");
        }
    }

    /**
     * These names decide the routing in run before any player check, so they must match the cases
     * in runAdmin.
     */
    private boolean isAdminSub(String arg) {
        String sub = arg.toLowerCase(Locale.ROOT);
        return sub.equals("cleanup") || sub.equals("debug") || sub.equals("forceremove");
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        // The console gets no player subcommands, only player names for forceremove's target.
        if (!(sender instanceof Player player)) {
            // Console only completes the admin tree.
            return args.length == 2 && args[0].equalsIgnoreCase("forceremove")
                    ? onlinePlayerNames() : List.of();
        }
        if (args.length == 1) {
            // Aliases such as buy, select and rename are accepted by run but deliberately left out
            // of the suggestions.
            List<String> subs = new ArrayList<>(
                    List.of("menu", "stable", "adopt", "switch", "behind", "stay", "cage",
                            "tphere", "tpcage", "pos1", "pos2", "savecage",
                            "name", "emote", "release", "info"));
            // Admin subcommands are only suggested to senders who could run them.
            if (sender.hasPermission(ADMIN)) {
                subs.addAll(List.of("cleanup", "debug", "forceremove"));
            }
            return subs;
        }
        if (args.length == 2) {
            return switch (args[0].toLowerCase(Locale.ROOT)) {
                // The aliases are listed here too, so typing an alias still gets second-argument
                // suggestions.
                case "adopt", "buy" -> service.adoptableIds(player);
                case "switch", "select" -> service.ownedPetIds(player);
                case "forceremove" -> onlinePlayerNames();
                case "emote" -> service.unlockedEmoteIds(player);
                default -> List.of();
            };
        }
        // Past the second argument there is nothing to suggest.
        return List.of();
    }
}
