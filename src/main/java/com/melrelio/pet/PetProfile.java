/*
 * Mutable record of one owner's pet: its identity, definition, mode, last known position, home,
 * bonding progress and sets of unlocked emotes, cosmetics, titles and keepsakes. The constructor
 * and setters pass most id-like text through normalize, so it is trimmed and lower-cased and blank
 * input becomes a fallback. customName, world and entityId only have null replaced with an empty
 * string. Unlock sets keep insertion order, are exposed read-only, and change only through add and
 * replace, which drop blank ids. The runtime state is transient and is treated as PENDING_RESPAWN
 * whenever it is null.
 */
package com.melrelio.pet;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;

public final class PetProfile {
    private final UUID ownerId;
    /**
     * When no id is supplied, this is eight characters taken from a random UUID.
     */
    private final String petId;
    private boolean active;
    private String definitionId;
    private String customName;
    private PetMode mode;
    /**
     * World name of the last known position, or empty when it is unknown; the coordinates below
     * keep their last values in that case.
     */
    private String world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    /**
     * Null until a home is assigned; createNew starts every pet without one.
     */
    private PetHome home;
    private String entityId;
    private String personalityId;
    /**
     * Clamped so it is never negative.
     */
    private int bondPoints;
    /**
     * Epoch milliseconds; any value of zero or below is replaced by the current time.
     */
    private long adoptedAt;
    private String homeStyleId;
    private String titleId;
    private String favoriteBiome;
    private boolean favoriteBiomeDiscovered;
    private String activeCosmeticId;
    /**
     * These sets hold only normalized, non-blank ids, in the order they were first added.
     */
    private final Set<String> unlockedEmotes = new LinkedHashSet<>();
    private final Set<String> unlockedCosmetics = new LinkedHashSet<>();
    private final Set<String> unlockedTitles = new LinkedHashSet<>();
    /**
     * Normalized like the ids, and reset to "behind" when blank.
     */
    private String travelRecallMode;
    private final Set<String> keepsakes = new LinkedHashSet<>();
    /**
     * Starts as PENDING_RESPAWN, which is a state that expects an entity.
     */
    private transient PetRuntimeState runtimeState = PetRuntimeState.PENDING_RESPAWN;

    /**
     * The caller's collections are copied entry by entry into this profile's own sets, so later
     * changes to them do not affect the profile; a null or blank petId gets a fresh random id.
     */
    public PetProfile(
            UUID ownerId,
            String petId,
            boolean active,
            String definitionId,
            String customName,
            PetMode mode,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            PetHome home,
            String entityId,
            String personalityId,
            int bondPoints,
            long adoptedAt,
            String homeStyleId,
            String titleId,
            String favoriteBiome,
            boolean favoriteBiomeDiscovered,
            String activeCosmeticId,
            Collection<String> unlockedEmotes,
            Collection<String> unlockedCosmetics,
            Collection<String> unlockedTitles,
            String travelRecallMode,
            Collection<String> keepsakes
    ) {
        this.ownerId = ownerId;
        this.petId = normalize(petId, newPetId());
        this.active = active;
        this.definitionId = normalize(definitionId, "");
        this.customName = customName == null ? "" : customName;
        this.mode = mode == null ? PetMode.FOLLOW : mode;
        this.world = world == null ? "" : world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.home = home;
        this.entityId = entityId == null ? "" : entityId;
        this.personalityId = normalize(personalityId, "");
        this.bondPoints = Math.max(0, bondPoints);
        // A missing timestamp passed as 0 becomes the creation time.
        this.adoptedAt = adoptedAt <= 0L ? System.currentTimeMillis() : adoptedAt;
        this.homeStyleId = normalize(homeStyleId, "");
        this.titleId = normalize(titleId, "");
        this.favoriteBiome = normalize(favoriteBiome, "");
        this.favoriteBiomeDiscovered = favoriteBiomeDiscovered;
        this.activeCosmeticId = normalize(activeCosmeticId, "");
        // For the fresh empty sets, replace acts as a filtered copy: null input leaves the set
        // empty, and duplicate or blank entries are dropped.
        replace(this.unlockedEmotes, unlockedEmotes);
        replace(this.unlockedCosmetics, unlockedCosmetics);
        replace(this.unlockedTitles, unlockedTitles);
        this.travelRecallMode = normalize(travelRecallMode, "behind");
        replace(this.keepsakes, keepsakes);
    }

    /**
     * Builds an active FOLLOW-mode pet with no home and zero bond points. A null location gives an
     * empty world and zero coordinates. A location whose world is null keeps its coordinates but
     * gets an empty world name.
     */
    public static PetProfile createNew(UUID ownerId, String definitionId, String customName, Location location) {
        String world = location == null || location.getWorld() == null ? "" : location.getWorld().getName();
        double x = location == null ? 0.0D : location.getX();
        double y = location == null ? 0.0D : location.getY();
        double z = location == null ? 0.0D : location.getZ();
        float yaw = location == null ? 0.0F : location.getYaw();
        float pitch = location == null ? 0.0F : location.getPitch();
        return new PetProfile(
                ownerId,
                newPetId(),
                true,
                definitionId,
                customName,
                PetMode.FOLLOW,
                world,
                x,
                y,
                z,
                yaw,
                pitch,
                null,
                "",
                "",
                0,
                System.currentTimeMillis(),
                "",
                "",
                "",
                false,
                "",
                Set.of(),
                Set.of(),
                Set.of(),
                "behind",
                Set.of()
        );
    }

    public UUID ownerId() {
        return ownerId;
    }

    public String petId() {
        return petId;
    }

    public boolean active() {
        return active;
    }

    public String definitionId() {
        return definitionId;
    }

    public String customName() {
        return customName;
    }

    public PetMode mode() {
        return mode;
    }

    public String world() {
        return world;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public float yaw() {
        return yaw;
    }

    public float pitch() {
        return pitch;
    }

    public PetHome home() {
        return home;
    }

    public String entityId() {
        return entityId;
    }

    public String personalityId() {
        return personalityId;
    }

    public int bondPoints() {
        return bondPoints;
    }

    public long adoptedAt() {
        return adoptedAt;
    }

    public String homeStyleId() {
        return homeStyleId;
    }

    public String titleId() {
        return titleId;
    }

    public String favoriteBiome() {
        return favoriteBiome;
    }

    public boolean favoriteBiomeDiscovered() {
        return favoriteBiomeDiscovered;
    }

    public String activeCosmeticId() {
        return activeCosmeticId;
    }

    public Set<String> unlockedEmotes() {
        return Collections.unmodifiableSet(unlockedEmotes);
    }

    public Set<String> unlockedCosmetics() {
        return Collections.unmodifiableSet(unlockedCosmetics);
    }

    public Set<String> unlockedTitles() {
        return Collections.unmodifiableSet(unlockedTitles);
    }

    public String travelRecallMode() {
        return travelRecallMode;
    }

    public Set<String> keepsakes() {
        return Collections.unmodifiableSet(keepsakes);
    }

    /**
     * The field is never set to null by the constructor or setter, but a null is still reported as
     * PENDING_RESPAWN.
     */
    public PetRuntimeState runtimeState() {
        return runtimeState == null ? PetRuntimeState.PENDING_RESPAWN : runtimeState;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * For example, " Wolf " is stored as "wolf", and blank input is stored as an empty string.
     */
    public void setDefinitionId(String definitionId) {
        this.definitionId = normalize(definitionId, "");
    }

    /**
     * Unlike the ids, the name keeps its case and surrounding spaces.
     */
    public void setCustomName(String customName) {
        this.customName = customName == null ? "" : customName;
    }

    public void setMode(PetMode mode) {
        this.mode = mode == null ? PetMode.FOLLOW : mode;
    }

    public void setHome(PetHome home) {
        this.home = home;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId == null ? "" : entityId;
    }

    public void setPersonalityId(String personalityId) {
        this.personalityId = normalize(personalityId, "");
    }

    /**
     * For example, -5 is stored as 0.
     */
    public void setBondPoints(int bondPoints) {
        this.bondPoints = Math.max(0, bondPoints);
    }

    public void setAdoptedAt(long adoptedAt) {
        this.adoptedAt = adoptedAt <= 0L ? System.currentTimeMillis() : adoptedAt;
    }

    public void setHomeStyleId(String homeStyleId) {
        this.homeStyleId = normalize(homeStyleId, "");
    }

    public void setTitleId(String titleId) {
        this.titleId = normalize(titleId, "");
    }

    public void setFavoriteBiome(String favoriteBiome) {
        this.favoriteBiome = normalize(favoriteBiome, "");
    }

    public void setFavoriteBiomeDiscovered(boolean discovered) {
        this.favoriteBiomeDiscovered = discovered;
    }

    public void setActiveCosmeticId(String activeCosmeticId) {
        this.activeCosmeticId = normalize(activeCosmeticId, "");
    }

    public void setTravelRecallMode(String travelRecallMode) {
        // Blank input restores the "behind" default rather than clearing the field.
        this.travelRecallMode = normalize(travelRecallMode, "behind");
    }

    public void setRuntimeState(PetRuntimeState runtimeState) {
        this.runtimeState = runtimeState == null ? PetRuntimeState.PENDING_RESPAWN : runtimeState;
    }

    /**
     * Unlike createNew, a null location or one without a world is ignored, so the last saved
     * position stays intact.
     */
    public void updateLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return;
        }
        this.world = location.getWorld().getName();
        this.x = location.getX();
        this.y = location.getY();
        this.z = location.getZ();
        this.yaw = location.getYaw();
        this.pitch = location.getPitch();
    }

    /**
     * Clears the set before re-adding, so the result reflects only ids, not earlier unlocks; null
     * clears everything.
     */
    public void replaceUnlockedEmotes(Collection<String> ids) {
        replace(unlockedEmotes, ids);
    }

    public void replaceUnlockedCosmetics(Collection<String> ids) {
        replace(unlockedCosmetics, ids);
    }

    public void replaceUnlockedTitles(Collection<String> ids) {
        replace(unlockedTitles, ids);
    }

    public void replaceKeepsakes(Collection<String> ids) {
        replace(keepsakes, ids);
    }

    /**
     * Returns true only if the id is non-blank and was not already unlocked. Since ids are
     * normalized, "Wave" and "wave" count as the same emote.
     */
    public boolean unlockEmote(String id) {
        return add(unlockedEmotes, id);
    }

    public boolean unlockCosmetic(String id) {
        return add(unlockedCosmetics, id);
    }

    public boolean unlockTitle(String id) {
        return add(unlockedTitles, id);
    }

    public boolean addKeepsake(String id) {
        return add(keepsakes, id);
    }

    /**
     * The query is normalized the same way as add, so lookups ignore case and surrounding spaces;
     * a blank query looks up "", which add never stores.
     */
    public boolean hasUnlockedEmote(String id) {
        return unlockedEmotes.contains(normalize(id, ""));
    }

    public boolean hasUnlockedCosmetic(String id) {
        return unlockedCosmetics.contains(normalize(id, ""));
    }

    public boolean hasUnlockedTitle(String id) {
        return unlockedTitles.contains(normalize(id, ""));
    }

    /**
     * Short-circuits on blank ids, so they are never inserted; otherwise Set.add reports false for
     * a duplicate.
     */
    private static boolean add(Set<String> target, String id) {
        String normalized = normalize(id, "");
        return !normalized.isBlank() && target.add(normalized);
    }

    /**
     * Clears first, so a null collection empties the set instead of leaving old entries.
     */
    private static void replace(Set<String> target, Collection<String> ids) {
        target.clear();
        if (ids == null) {
            return;
        }
        for (String id : ids) {
            add(target, id);
        }
    }

    /**
     * Takes the first eight characters of the UUID's text form, all of which are hexadecimal
     * digits.
     */
    private static String newPetId() {
        return UUID.randomUUID().toString().substring(0, 8).toLowerCase(Locale.ROOT);
    }

    /**
     * Null, empty or whitespace-only input yields the fallback; anything else is trimmed and
     * lower-cased, so normalize(" Behind ", "x") gives "behind".
     */
    private static String normalize(String input, String fallback) {
        String normalized = input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
        return normalized.isBlank() ? fallback : normalized;
    }
}
