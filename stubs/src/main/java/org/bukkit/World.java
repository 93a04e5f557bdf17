// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.plugin.Plugin;

import stubserver.EntityImpl;

/**
 * A flat world: bedrock at the bottom, dirt, grass on top at {@link #GROUND_Y}, air above, one
 * biome. Chunks near players, or held by a plugin's ticket, are loaded.
 */
public final class World {

    public static final int GROUND_Y = 64;
    private static final int VIEW_CHUNKS = 4;

    private final Server server;
    private final String name;
    private final UUID uid;
    private final Map<List<Integer>, Material> placed = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    private final Map<Long, Set<Plugin>> tickets = new HashMap<>();
    private long time = 6000L;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
        // The UID is derived from the name, so it is the same on every run and for any two worlds
        // of one name; Paper keeps a UID stored with the world's files.
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public long getTime() { return time; }
    /**
     * Always clear weather in this stub, while Paper reports whether it is raining.
     */
    public boolean hasStorm() { return false; }
    /**
     * Fixed at the overworld's range for every world here, while Paper takes the bounds from each
     * world's dimension.
     */
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }

    public Biome biome() {
        return Biome.PLAINS;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material typeAt(int x, int y, int z) {
        Material type = placed.get(List.of(x, y, z));
        if (type != null) {
            return type;
        }
        if (y < getMinHeight() || y > GROUND_Y) {
            return Material.AIR;
        }
        return y == getMinHeight() ? Material.BEDROCK : y == GROUND_Y ? Material.GRASS_BLOCK : Material.DIRT;
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        placed.put(List.of(x, y, z), type);
    }

    /** Every entity in the world, players included. */
    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(getPlayers());
        return all;
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : server.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                players.add(player);
            }
        }
        return players;
    }

    public boolean isChunkLoaded(int x, int z) {
        return loadedChunks.contains(chunkKey(x, z));
    }

    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        boolean added = tickets.computeIfAbsent(chunkKey(x, z), key -> new HashSet<>()).add(plugin);
        updateChunks();
        return added;
    }

    public boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        Set<Plugin> holders = tickets.get(chunkKey(x, z));
        boolean removed = holders != null && holders.remove(plugin);
        if (holders != null && holders.isEmpty()) {
            tickets.remove(chunkKey(x, z));
        }
        return removed;
    }

    /** Makes a living entity of the type's class; the function sees it before it joins the world. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function,
                                      CreatureSpawnEvent.SpawnReason reason) {
        EntityType entityType = null;
        for (EntityType candidate : EntityType.values()) {
            if (candidate.getEntityClass() == type) {
                entityType = candidate;
            }
        }
        if (entityType == null || entityType == EntityType.PLAYER) {
            throw new IllegalArgumentException("Cannot spawn an entity of " + type.getName());
        }
        T entity = type.cast(new EntityImpl(entityType, location.clone()).handle());
        if (function != null) {
            function.accept(entity);
        }
        // The reason is ignored and no CreatureSpawnEvent is fired before the entity joins, while
        // Paper fires one that listeners can cancel.
        entities.add(entity);
        return entity;
    }

    /**
     * Empty body: Paper sends the particles to players near the location, this stub sends nothing.
     */
    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        // Nobody sees particles here.
    }

    /** Takes an entity that moved in from another world. */
    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** One server tick: time runs on and mobs reach the targets they path to. */
    public void tick() {
        time = (time + 1) % 24000L;
        for (Entity entity : new ArrayList<>(entities)) {
            EntityImpl.of(entity).tick();
        }
    }

    /**
     * Loads the chunks near players and under tickets, firing a ChunkLoadEvent for each, and
     * unloads the rest, removing the entities that are not saved with their chunk.
     */
    public void updateChunks() {
        Set<Long> wanted = new HashSet<>(tickets.keySet());
        for (Player player : getPlayers()) {
            int cx = player.getLocation().getBlockX() >> 4;
            int cz = player.getLocation().getBlockZ() >> 4;
            for (int dx = -VIEW_CHUNKS; dx <= VIEW_CHUNKS; dx++) {
                for (int dz = -VIEW_CHUNKS; dz <= VIEW_CHUNKS; dz++) {
                    wanted.add(chunkKey(cx + dx, cz + dz));
                }
            }
        }
        for (Long key : new ArrayList<>(loadedChunks)) {
            if (!wanted.contains(key)) {
                loadedChunks.remove(key);
                for (Entity entity : new ArrayList<>(entities)) {
                    Location at = entity.getLocation();
                    if (chunkKey(at.getBlockX() >> 4, at.getBlockZ() >> 4) == key && !EntityImpl.of(entity).isPersistent()) {
                        entity.remove();
                    }
                }
            }
        }
        for (Long key : wanted) {
            if (loadedChunks.add(key)) {
                server.getPluginManager().callEvent(new ChunkLoadEvent(
                        new Chunk(this, (int) (key >> 32), (int) (long) key)));
            }
        }
    }

    private static long chunkKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
