/*
 * Base for command handlers. register binds one instance as both executor and tab completer of a
 * plugin.yml command. onCommand then runs the subclass's run, and onTabComplete narrows the
 * subclass's options. The requirePlayer and requirePermission guards throw CommandException, so a
 * subclass can leave run with a single call and the sender still gets the matching text.
 */
package com.melrelio.command;

import com.melrelio.MelreLioPlugin;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Base of the plugin's commands: a {@link CommandException} thrown by {@link #run} is sent to the
 * sender as its message key, and completions are narrowed to the word being typed.
 */
public abstract class AbstractCommand implements CommandExecutor, TabCompleter {

    protected final MelreLioPlugin plugin;

    protected AbstractCommand(MelreLioPlugin plugin) {
        this.plugin = plugin;
    }

    /** Binds this command to the plugin.yml command of that name. */
    public void register(String name) {
        PluginCommand command = plugin.getCommand(name);
        // A name absent from plugin.yml gives null here. The command is then left unbound with a
        // warning instead of failing the enable.
        if (command == null) {
            plugin.getLogger().warning("Command '" + name + "' is missing from plugin.yml.");
            return;
        }
        command.setExecutor(this);
        command.setTabCompleter(this);
    }

    protected abstract void run(CommandSender sender, String label, String[] args) throws CommandException;

    protected abstract List<String> complete(CommandSender sender, String[] args);

    @Override
    public final boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            run(sender, label, args);
        } catch (CommandException exception) {
            plugin.messages().send(sender, exception.getMessage());
        }
        // Returning true even after an error stops Bukkit from also printing the command's usage
        // line.
        return true;
    }

    @Override
    public final List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Matching ignores case on both sides. For example, typed "al" keeps "Alex" and drops
        // "Bea". With no arguments the empty prefix keeps every option.
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return complete(sender, args).stream()
                .filter(option -> option.toLowerCase(Locale.ROOT).startsWith(typed))
                .toList();
    }

    protected Player requirePlayer(CommandSender sender) throws CommandException {
        if (sender instanceof Player player) {
            return player;
        }
        // This key reaches the sender through onCommand's catch.
        throw new CommandException("error.player-only");
    }

    protected void requirePermission(CommandSender sender, String node) throws CommandException {
        if (!sender.hasPermission(node)) {
            throw new CommandException("error.no-permission");
        }
    }

    protected List<String> onlinePlayerNames() {
        return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
    }
}
