// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import stubserver.ConsoleSender;
import stubserver.PlayerImpl;

/**
 * A small in-memory server: worlds, players it has seen (kept across runs in a user cache when
 * one is given), plugins with their commands,
 * permissions and listeners, and a scheduler that runs as {@link #tick()} is called. Everything it
 * shows a person, messages and logs alike, goes to one output as plain lines.
 */
public final class Server {

    private final Consumer<String> output;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, PlayerImpl> players = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleSender console = new ConsoleSender(this);
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private File userCache;

    public Server(Consumer<String> output) {
        this.output = output;
        Bukkit.setServer(this);
    }

    public void print(String line) {
        output.accept(line);
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }

    public World createWorld(String name) {
        return worlds.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new World(this, name));
    }

    public World getWorld(String name) {
        return name == null ? null : worlds.get(name.toLowerCase(Locale.ROOT));
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot of who is online now, where the server returns a live read-only view.
        return players.values().stream().filter(PlayerImpl::isOnline).toList();
    }

    public Player getPlayer(UUID id) {
        PlayerImpl player = players.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayerExact(String name) {
        PlayerImpl player = known(name);
        return player != null && player.isOnline() ? player : null;
    }

    /** Online or not, a player who has been on this server. */
    public PlayerImpl known(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return known(name);
    }

    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().toArray(new OfflinePlayer[0]);
    }

    public Entity getEntity(UUID id) {
        for (World world : worlds.values()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getUniqueId().equals(id)) {
                    return entity;
                }
            }
        }
        return null;
    }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        // Any size is taken; Bukkit throws unless the size is a multiple of 9 from 9 to 54.
        return new Inventory(holder, size, title);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs a plugin's command; any other command line is only logged as run. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] words = line.trim().split(" +");
        PluginCommand command = getPluginCommand(words[0]);
        // The server sends the sender an unknown-command message; this only prints a line.
        if (command == null) {
            print("[" + sender.getName() + " ran] /" + line);
            return false;
        }
        try {
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException exception) {
            command.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing '/" + line + "'", exception);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** The completions a client is offered for a partly typed command line. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] words = line.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        return command == null || words.length < 2 ? List.of()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Declared defaults from plugin.yml (true, false, op, not op); ops hold undeclared nodes. */
    public boolean hasPermission(PlayerImpl player, String node) {
        if (player.grants().contains(node)) {
            return true;
        }
        String declared = permissionDefaults.get(node);
        if (declared == null) {
            return player.isOp();
        }
        return switch (declared.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !player.isOp();
            default -> player.isOp();
        };
    }

    /** Loads a plugin as the server does: plugin.yml, main class, data folder, commands, onEnable. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(ClassLoader loader, File pluginsFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin.yml");
            }
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.initialize(this, name, new File(pluginsFolder, name), logger(name));
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((label, entry) -> {
            Map<String, Object> values = entry == null ? Map.of() : entry;
            PluginCommand command = new PluginCommand(label, plugin, (String) values.get("permission"), (String) values.get("usage"));
            commands.put(label.toLowerCase(Locale.ROOT), command);
            for (Object alias : (List<Object>) values.getOrDefault("aliases", List.of())) {
                commands.put(String.valueOf(alias).toLowerCase(Locale.ROOT), command);
            }
        });
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((node, entry) -> permissionDefaults.put(node,
                String.valueOf(entry == null ? "op" : entry.getOrDefault("default", "op"))));
        plugins.add(plugin);
        plugin.getLogger().info("Enabling " + name + " v" + description.get("version"));
        try {
            plugin.onEnable();
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + name, exception);
        }
        return plugin;
    }

    /** Disables the plugins, last loaded first, as the server does when it stops. */
    public void disablePlugins() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            JavaPlugin plugin = plugins.get(i);
            plugin.getLogger().info("Disabling " + plugin.getName());
            try {
                plugin.onDisable();
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), exception);
            }
            scheduler.cancelTasks(plugin);
            pluginManager.unregister(plugin);
            commands.values().removeIf(command -> command.getPlugin() == plugin);
        }
        plugins.clear();
    }

    /**
     * Keeps the names of the players seen in a file, one a line, as the server's user cache: each
     * name already there is known, offline, from now on, and each new player is added to it.
     */
    public void rememberPlayers(File file) {
        userCache = file;
        try {
            if (file.exists()) {
                Files.readAllLines(file.toPath()).stream().filter(name -> !name.isBlank()).forEach(this::newPlayer);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** A player logs in: a new one appears at the first world's spawn, a known one where they left. */
    public PlayerImpl join(String name) {
        PlayerImpl player = known(name);
        if (player == null) {
            player = newPlayer(name);
            if (userCache != null) {
                try {
                    Files.writeString(userCache.toPath(), name + System.lineSeparator(),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                }
            }
        }
        player.setOnline(true);
        print(player.getName() + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        player.getWorld().updateChunks();
        return player;
    }

    private PlayerImpl newPlayer(String name) {
        World world = worlds.values().iterator().next();
        PlayerImpl player = new PlayerImpl(this, name.strip(), new Location(world, 0.5, World.GROUND_Y + 1, 0.5));
        players.put(player.getUniqueId(), player);
        return player;
    }

    public void quit(String name) {
        PlayerImpl player = known(name);
        if (player == null || !player.isOnline()) {
            return;
        }
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        player.setOnline(false);
        print(player.getName() + " left the game");
        player.getWorld().updateChunks();
    }

    /** One server tick: due tasks, then each world. */
    public void tick() {
        scheduler.tick();
        for (World world : getWorlds()) {
            world.tick();
            world.updateChunks();
        }
    }

    private Logger logger(String name) {
        Logger logger = new Logger(name, null) {
        };
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel().getName() + " ";
                print("[" + name + "] " + level + record.getMessage());
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    print(trace.toString().stripTrailing());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }
}
