package com.melrelio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelio.modules.pets.service.PetService;
import com.melrelio.pet.PetProfile;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stubserver.PlayerImpl;

/**
 * Each test starts the stand-in server with one flat world and loads the plug-in from the
 * classpath the way the launcher loads its jar: plugin.yml, main class, onEnable.
 */
public abstract class PluginTest {

    @TempDir
    protected Path folder;
    protected Server server;
    protected MelreLioPlugin plugin;
    protected final List<String> output = new ArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        start();
    }

    @AfterEach
    void stopServer() {
        server.disablePlugins();
        assertTrue(output.stream().noneMatch(line -> line.contains("SEVERE")), () -> String.join("\n", output));
    }

    protected void start() throws Exception {
        server = new Server(output::add);
        server.createWorld("world");
        plugin = (MelreLioPlugin) server.loadPlugin(getClass().getClassLoader(), folder.toFile());
    }

    /** Stops the server, as at shut-down, and starts it again on the same folder. */
    protected void restart() throws Exception {
        server.disablePlugins();
        start();
    }

    /** Changes a value of a YAML file in the plug-in's data folder, then restarts. */
    protected void restartWith(String file, String path, Object value) throws Exception {
        File target = new File(plugin.getDataFolder(), file);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(target);
        yaml.set(path, value);
        yaml.save(target);
        restart();
    }

    protected PlayerImpl join(String name) {
        return server.join(name);
    }

    /** What the player is sent while typing the command. */
    protected List<String> type(PlayerImpl player, String command) {
        int before = player.received().size();
        server.dispatchCommand(player, command);
        return new ArrayList<>(player.received().subList(before, player.received().size()));
    }

    /** A player who has just adopted a cat. */
    protected PlayerImpl withCat(String name) {
        PlayerImpl player = join(name);
        type(player, "pet adopt cat");
        return player;
    }

    protected String said(PlayerImpl player, String command) {
        return String.join("\n", type(player, command));
    }

    /** The claim token of the last gift in a /petgift list reply. */
    protected static String lastToken(String list) {
        return list.substring(list.lastIndexOf("claim ") + 6, list.lastIndexOf(')'));
    }

    protected void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    protected PetService pets() {
        return plugin.services().get(PetService.class).orElseThrow();
    }

    protected PetProfile active(Player player) {
        return pets().store().active(player.getUniqueId());
    }

    protected World world() {
        return server.getWorld("world");
    }

    /** A spot on the ground of the world. */
    protected Location at(double x, double z) {
        return new Location(world(), x, World.GROUND_Y + 1, z);
    }

    /** The only pet entity in the world. */
    protected Entity pet() {
        return petEntities().get(0);
    }

    /** The pet entities in the world. */
    protected List<Entity> petEntities() {
        return world().getEntities().stream().filter(entity -> entity.getType() != EntityType.PLAYER).toList();
    }

    /** The name and lore of a slot of the player's open menu, as plain text. */
    protected String slot(PlayerImpl player, int slot) {
        ItemStack item = player.openInventory().getItem(slot);
        ItemMeta meta = item.getItemMeta();
        StringBuilder text = new StringBuilder(plain(meta.displayName()));
        meta.lore().forEach(line -> text.append(" | ").append(plain(line)));
        return text.toString();
    }

    protected static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
