package com.melrelio.reward;

import com.melrelio.config.Messages;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** Console commands granted as a reward, from a {@code rewards} section's {@code commands} list. */
public final class RewardBundle {

    public static final RewardBundle EMPTY = new RewardBundle(List.of());

    private final List<String> commands;

    private RewardBundle(List<String> commands) {
        this.commands = List.copyOf(commands);
    }

    public static RewardBundle parse(ConfigurationSection section) {
        if (section == null) {
            return EMPTY;
        }
        List<String> commands = section.getStringList("commands");
        return commands.isEmpty() ? EMPTY : new RewardBundle(commands);
    }

    public boolean isEmpty() {
        return commands.isEmpty();
    }

    /** Runs each command as the console, with {@code {player}} and the given placeholders filled. */
    public void grant(Player player, Map<String, String> placeholders) {
        for (String command : commands) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                    Messages.fill(command.replace("{player}", player.getName()), placeholders));
        }
    }
}
