package com.melrelio.modules.gifts;

import com.melrelio.MelreLioPlugin;
import com.melrelio.command.AbstractCommand;
import com.melrelio.command.CommandException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /petgift <player> <gift> [note]} — a player sends a gift to another
 * player. Sending is a virtual gift: it is recorded against the recipient and
 * applies its effect when they claim it with {@code /petgift claim <code>}.
 * Arguments are tab-completed.
 */
public final class GiftCommand extends AbstractCommand {

    public static final String USE = "melrelio.gift.use";

    private final GiftService gifts;

    public GiftCommand(MelreLioPlugin plugin, GiftService gifts) {
        super(plugin);
        this.gifts = gifts;
    }

    @Override
    protected void run(CommandSender sender, String label, String[] args) throws CommandException {
        Player player = requirePlayer(sender);
        // The permission is checked before any argument, so players without USE get no usage
        // hints.
        requirePermission(player, USE);
        if (args.length == 0) {
            throw new CommandException("gifts.usage");
        }
        // Subcommand words win over player names, so a player literally named "list" or "claim"
        // cannot be targeted.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "list" -> gifts.list(player);
            case "claim" -> {
                if (args.length < 2) {
                    throw new CommandException("gifts.usage-claim");
                }
                gifts.claim(player, args[1]);
            }
            default -> { // /petgift <player> <gift> [note...]
                if (args.length < 2) {
                    throw new CommandException("gifts.usage");
                }
                // Everything after the gift id is rejoined with single spaces. For example, args
                // [x, heart, you, rock] give the note "you rock".
                String note = args.length > 2
                        ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "";
                gifts.send(player, args[0], args[1], note);
            }
        }
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            return List.of();
        }
        if (args.length == 1) {
            // Copied into a mutable list before the two subcommand words are added.
            List<String> options = new ArrayList<>(onlinePlayerNames());
            options.add("list");
            options.add("claim");
            return options;
        }
        // /petgift <player> <gift>
        if (args.length == 2) {
            // After "claim", completion offers this player's pending tokens. Any other first word
            // except "list" is treated as a player name, so gift ids are offered.
            if (args[0].equalsIgnoreCase("claim")) {
                return gifts.pendingTokens(player);
            }
            if (!args[0].equalsIgnoreCase("list")) {
                return gifts.giftIds(player); // second token is the gift
            }
        }
        return List.of();
    }
}
