// Part of the stand-in of Paper for running this plug-in here: the server's side, not Paper's code.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** A player: what they are sent is printed as plain text and kept, newest last. */
public final class PlayerImpl extends EntityImpl implements Player {

    /** How far away, in blocks, an entity can be right-clicked. */
    private static final double REACH = 3;

    private final Server server;
    private final String name;
    private final Set<String> grants = new HashSet<>();
    private final List<String> received = new ArrayList<>();
    private boolean online;
    private boolean op;
    private Inventory openInventory;

    public PlayerImpl(Server server, String name, Location spawn) {
        // Offline-mode ids: the same name always gets the same id.
        super(EntityType.PLAYER, spawn, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.server = server;
        this.name = name;
    }

    static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean isOp() { return op; }
    @Override public boolean hasPermission(String node) { return server.hasPermission(this, node); }

    public void setOnline(boolean online) { this.online = online; }
    public void setOp(boolean op) { this.op = op; }
    public Set<String> grants() { return grants; }

    /** Messages and action bars received, as plain text. */
    public List<String> received() {
        return received;
    }

    /** The menu or chest the player has open, or null. */
    public Inventory openInventory() {
        return openInventory;
    }

    @Override
    public void sendMessage(String message) {
        sendMessage(Component.text(message));
    }

    @Override
    public void sendMessage(Component message) {
        show("[" + name + "] ", plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        show("[" + name + " action bar] ", plain(message));
    }

    private void show(String prefix, String text) {
        received.add(text);
        for (String line : text.split("\n")) {
            server.print(prefix + line);
        }
    }

    @Override
    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        server.print("[" + name + " menu] " + plain(inventory.title()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            ItemMeta meta = item == null ? null : item.getItemMeta();
            if (meta != null && !plain(meta.displayName()).isBlank()) {
                StringBuilder line = new StringBuilder("  " + slot + ": " + plain(meta.displayName()));
                meta.lore().forEach(lore -> line.append(" | ").append(plain(lore)));
                server.print(line.toString());
            }
        }
    }

    @Override
    public void closeInventory() {
        openInventory = null;
    }

    /** The player clicks a slot of the open inventory. */
    public void click(int slot) {
        if (openInventory == null) {
            throw new IllegalStateException(name + " has no menu open");
        }
        server.getPluginManager().callEvent(new InventoryClickEvent(openInventory, slot));
    }

    /** The player right-clicks the nearest mob (not a player) within reach, if there is one. */
    public Entity interact() {
        Entity nearest = null;
        for (Entity entity : getWorld().getEntities()) {
            double distance = entity.getLocation().distanceSquared(getLocation());
            if (!(entity instanceof Player) && distance <= REACH * REACH
                    && (nearest == null || distance < nearest.getLocation().distanceSquared(getLocation()))) {
                nearest = entity;
            }
        }
        if (nearest != null) {
            server.print(name + " right-clicks the " + nearest.getType() + " at " + nearest.getLocation());
            server.getPluginManager().callEvent(new PlayerInteractEntityEvent(this, nearest));
        }
        return nearest;
    }

    /** Fires the teleport event, which may cancel it, and the changed-world event after. */
    @Override
    public boolean teleport(Location to) {
        World from = getWorld();
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, to.clone());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        super.teleport(to);
        if (from != to.getWorld()) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
            from.updateChunks();
        }
        to.getWorld().updateChunks();
        return true;
    }

    @Override
    public void spawnParticle(Particle particle, double x, double y, double z, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        // Nobody sees particles here.
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Nor hears sounds.
    }
}
