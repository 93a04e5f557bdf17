// Part of the stand-in of Paper for running this plug-in here: the server's side, not Paper's code.
package stubserver;

import com.destroystokyo.paper.entity.Pathfinder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/**
 * The state of one entity. A spawned mob is a proxy of exactly its type's interface (a cat is
 * Tameable and Sittable, an axolotl neither) whose calls land on the methods here. No physics
 * and no AI: a mob only moves when teleported or when its pathfinder target is reached at the
 * next tick.
 */
public class EntityImpl implements InvocationHandler {

    private static final Map<Method, Method> ROUTES = new ConcurrentHashMap<>();

    private final UUID uuid;
    private final EntityType type;
    private final Entity handle;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private Component customName;
    private Location pathTarget;
    private boolean valid = true;
    private boolean persistent = true;
    private boolean ai = true;
    private boolean sitting;

    public EntityImpl(EntityType type, Location location) {
        this(type, location, UUID.randomUUID());
    }

    protected EntityImpl(EntityType type, Location location, UUID uuid) {
        this.type = type;
        this.location = location;
        this.uuid = uuid;
        this.handle = this instanceof Entity self ? self : (Entity) Proxy.newProxyInstance(
                Entity.class.getClassLoader(), new Class<?>[]{type.getEntityClass()}, this);
    }

    /** The entity as the plugin sees it. */
    public Entity handle() {
        return handle;
    }

    public static EntityImpl of(Entity entity) {
        return entity instanceof EntityImpl impl ? impl : (EntityImpl) Proxy.getInvocationHandler(entity);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Method route = ROUTES.computeIfAbsent(method, called -> {
            try {
                return EntityImpl.class.getMethod(called.getName(), called.getParameterTypes());
            } catch (NoSuchMethodException exception) {
                // Any interface method with no public method of the same signature here throws
                // UnsupportedOperationException when called, where Paper implements it.
                throw new UnsupportedOperationException("Not in the stand-in: " + called);
            }
        });
        try {
            return route.invoke(this, args);
        } catch (InvocationTargetException exception) {
            throw exception.getCause();
        }
    }

    /** One tick: a mob that paths somewhere arrives. */
    public void tick() {
        if (pathTarget != null && valid) {
            teleport(pathTarget);
        }
    }

    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public boolean isValid() { return valid; }
    public boolean isDead() { return !valid; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public Component customName() { return customName; }
    public void customName(Component name) { this.customName = name; }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    public double getHeight() { return type.height(); }
    public boolean hasAI() { return ai; }
    public void setAI(boolean ai) { this.ai = ai; }
    public boolean isSitting() { return sitting; }
    public void setSitting(boolean sitting) { this.sitting = sitting; }

    /** Flags that change nothing this server shows. */
    public void setInvulnerable(boolean invulnerable) { }
    public void setSilent(boolean silent) { }
    public void setCustomNameVisible(boolean visible) { }
    public void setRemoveWhenFarAway(boolean remove) { }
    public void setCanPickupItems(boolean pickup) { }
    public void setCollidable(boolean collidable) { }
    public void setAware(boolean aware) { }
    public void setTarget(LivingEntity target) { }
    public void setTamed(boolean tamed) { }
    public void setOwner(Player owner) { }
    public void setAdult() { }
    public void setBreed(boolean breed) { }
    public void setCollarColor(DyeColor color) { }

    /**
     * Checks the block just below the feet; Paper instead reports the ground flag its physics
     * keeps.
     */
    public boolean isOnGround() {
        return location.clone().add(0, -0.05, 0).getBlock().getType().isSolid();
    }

    /**
     * Always succeeds here, even for a removed entity; Paper's teleport returns false when the
     * entity has been removed or carries passengers.
     */
    public boolean teleport(Location to) {
        if (to.getWorld() != location.getWorld()) {
            location.getWorld().removeEntity(handle);
            to.getWorld().addEntity(handle);
        }
        location = to.clone();
        pathTarget = null;
        return true;
    }

    public void remove() {
        valid = false;
        location.getWorld().removeEntity(handle);
    }

    public Pathfinder getPathfinder() {
        return new Pathfinder() {
            @Override
            public boolean moveTo(Location target, double speed) {
                // Speed is ignored and any target counts as reachable, reached whole at the next
                // tick; Paper's moveTo returns false when no path is found and walks over many
                // ticks.
                pathTarget = target.clone();
                return true;
            }

            @Override
            public void stopPathfinding() {
                pathTarget = null;
            }
        };
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Entity entity && uuid.equals(entity.getUniqueId());
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return type + " " + uuid;
    }
}
