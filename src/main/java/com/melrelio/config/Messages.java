package com.melrelio.config;

import com.melrelio.util.Text;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

/**
 * The texts of messages.yml, by dotted key. Nested maps are joined with dots and a key may hold
 * dots itself, so one key can be both a text and the prefix of others. Placeholders are
 * {@code {name}}; colours are {@code &} codes. A missing key gives the key itself.
 */
public final class Messages {

    private final Plugin plugin;
    private final Map<String, Object> values = new HashMap<>();

    public Messages(Plugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /** Re-reads messages.yml from the data folder. */
    public void reload() {
        values.clear();
        File file = new File(plugin.getDataFolder(), "messages.yml");
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            flatten("", new Yaml().load(reader));
        } catch (IOException | RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not read messages.yml", exception);
        }
    }

    private void flatten(String prefix, Object node) {
        if (node instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                flatten(prefix + entry.getKey() + (entry.getValue() instanceof Map ? "." : ""), entry.getValue());
            }
        } else if (node != null) {
            values.put(prefix, node);
        }
    }

    public boolean has(CommandSender viewer, String key) {
        return values.containsKey(key);
    }

    /** The text as written, lines of a list joined by line breaks, placeholders left in. */
    public String raw(CommandSender viewer, String key) {
        return String.join("\n", rawLines(key));
    }

    public String text(CommandSender viewer, String key) {
        return text(viewer, key, Map.of());
    }

    public String text(CommandSender viewer, String key, Map<String, String> placeholders) {
        return fill(raw(viewer, key), placeholders);
    }

    public List<String> lines(CommandSender viewer, String key) {
        return lines(viewer, key, Map.of());
    }

    public List<String> lines(CommandSender viewer, String key, Map<String, String> placeholders) {
        return rawLines(key).stream().map(line -> fill(line, placeholders)).toList();
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        sender.sendMessage(Text.component(text(sender, key, placeholders)));
    }

    private List<String> rawLines(String key) {
        Object value = values.get(key);
        if (value == null) {
            return List.of(key);
        }
        if (value instanceof List<?> list) {
            return list.stream().map(String::valueOf).toList();
        }
        return List.of(String.valueOf(value));
    }

    /** Replaces each {@code {name}} with its value. */
    public static String fill(String text, Map<String, String> placeholders) {
        String result = text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }
}
