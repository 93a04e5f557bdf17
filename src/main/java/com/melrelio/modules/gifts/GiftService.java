/*
 * Stores virtual gifts as pending entries in a YAML file, keyed by recipient UUID and a short
 * random token, and applies them through PetService when the recipient claims them. The send
 * method checks the gift, its permission, a per-sender cooldown and the target, then writes the
 * entry and saves. The list and pendingTokens methods read the recipient's section, and claim
 * deletes an entry only after the pet service accepts the gift. Gift definitions are looked up in
 * the pet catalogue on each use, so an entry whose gift id no longer resolves is discarded on
 * claim. Cooldowns are held only in memory.
 */
package com.melrelio.modules.gifts;

import com.melrelio.MelreLioPlugin;
import com.melrelio.config.Messages;
import com.melrelio.modules.pets.catalogue.GiftOption;
import com.melrelio.modules.pets.service.PetService;
import com.melrelio.storage.YamlStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Virtual gifts. A player sends a gift to another player; it is recorded as a
 * pending token against the recipient and applies its effect (flat bond)
 * directly to the recipient's <em>active pet</em> when they claim it. Anyone
 * can give anyone else — online or offline. No physical items are involved.
 *
 * <p>Persists to {@code gifts-data.yml}:</p>
 * <pre>
 * gifts:
 *   <recipient-uuid>:
 *     <token>:
 *       gift: heart
 *       from: <sender-name>
 *       note: "you're amazing"
 *       sent-at: 1736...
 * </pre>
 */
public final class GiftService {

    private final MelreLioPlugin plugin;
    private final PetService pets;
    private final Messages messages;
    private final YamlStore store;
    /**
     * Negative config values are clamped to 0, which means no cooldown; the default is 30 000 ms.
     */
    private final long sendCooldownMs;
    /**
     * Maps a sender's UUID to the epoch millisecond at which they may send again; entries are
     * overwritten, never removed.
     */
    private final Map<UUID, Long> sendCooldowns = new HashMap<>();

    public GiftService(MelreLioPlugin plugin, PetService pets) {
        this.plugin = plugin;
        this.pets = pets;
        this.messages = plugin.messages();
        this.store = new YamlStore(plugin, "gifts-data.yml");
        this.sendCooldownMs = Math.max(0L,
                plugin.getConfig().getLong("modules.gifts.send-cooldown-ms", 30_000L));
    }

    /** Sends a gift to (possibly offline) {@code targetName}. */
    public boolean send(Player sender, String targetName, String giftId, String note) {
        GiftOption gift = pets.catalogue().gift(giftId);
        // A null result means the id is not in the catalogue, including a null id.
        if (gift == null) {
            // Map.of rejects null values, so a null id is replaced with an empty string.
            messages.send(sender, "gifts.unknown", Map.of("gift", giftId == null ? "" : giftId));
            return false;
        }
        // A blank permission makes the gift open to every sender.
        if (!gift.permission().isBlank() && !sender.hasPermission(gift.permission())) {
            messages.send(sender, "error.no-permission");
            return false;
        }
        long now = System.currentTimeMillis();
        // A sender with no entry defaults to 0, which is always in the past, so they are not
        // blocked.
        if (sendCooldowns.getOrDefault(sender.getUniqueId(), 0L) > now) {
            // Rounds the remaining time up to whole seconds, with a minimum of 1. For example,
            // 1500 ms left gives (1500+999)/1000 = 2, and 1 ms left gives 1.
            long seconds = Math.max(1, (sendCooldowns.get(sender.getUniqueId()) - now + 999) / 1000);
            messages.send(sender, "gifts.cooldown", Map.of("seconds", Long.toString(seconds)));
            return false;
        }
        OfflinePlayer target = resolve(targetName);
        // Rejects names that resolve to nobody, and self-gifting, by comparing UUIDs rather than
        // names.
        if (target == null || target.getUniqueId().equals(sender.getUniqueId())) {
            messages.send(sender, "gifts.bad-target", Map.of("player", targetName));
            return false;
        }
        // The first eight characters of a random UUID are the hex group before the first hyphen,
        // so the token has no dot that would split the config path. The claim method lowercases
        // input to match it.
        String token = UUID.randomUUID().toString().substring(0, 8).toLowerCase(Locale.ROOT);
        String path = "gifts." + target.getUniqueId() + "." + token;
        store.config().set(path + ".gift", gift.id());
        store.config().set(path + ".from", sender.getName());
        store.config().set(path + ".note", note == null ? "" : note.trim());
        store.config().set(path + ".sent-at", now);
        // Written to disk right away, so the pending gift survives a restart even if the recipient
        // is offline.
        store.save();
        // The cooldown starts only after a successful send; each failed check above returns before
        // this point.
        sendCooldowns.put(sender.getUniqueId(), now + sendCooldownMs);
        // An offline player's name can be null, so the name the sender typed is used instead.
        messages.send(sender, "gifts.sent",
                Map.of("player", target.getName() == null ? targetName : target.getName(),
                        "gift", gift.displayName()));
        // getPlayer is null when the recipient is offline; they learn of the gift later through
        // list or tab completion.
        Player onlineTarget = target.getPlayer();
        if (onlineTarget != null) {
            messages.send(onlineTarget, "gifts.received",
                    Map.of("from", sender.getName(), "gift", gift.displayName(), "token", token));
        }
        return true;
    }

    /** Lists the player's pending (unclaimed) gifts. */
    public void list(Player player) {
        ConfigurationSection section = store.config()
                .getConfigurationSection("gifts." + player.getUniqueId());
        if (section == null || section.getKeys(false).isEmpty()) {
            messages.send(player, "gifts.list-empty");
            return;
        }
        messages.send(player, "gifts.list-header");
        // getKeys(false) returns only the direct children, which are the tokens, not their
        // gift/from/note fields.
        for (String token : section.getKeys(false)) {
            GiftOption gift = pets.catalogue().gift(section.getString(token + ".gift", ""));
            // If the catalogue no longer knows the gift, the raw stored id is shown, or the token
            // if even that is missing.
            String name = gift == null ? section.getString(token + ".gift", token) : gift.displayName();
            messages.send(player, "gifts.list-entry", Map.of(
                    "gift", name,
                    "from", section.getString(token + ".from", "?"),
                    "token", token,
                    "summary", gift == null ? "" : gift.rewardSummary()));
        }
    }

    /** Claims a pending gift token, applying its effect to the active pet. */
    public boolean claim(Player player, String token) {
        // Trimmed and lowercased so that "AB12CD34 " matches the lowercase token written by send.
        String normalized = token == null ? "" : token.trim().toLowerCase(Locale.ROOT);
        String path = "gifts." + player.getUniqueId() + "." + normalized;
        if (!store.config().isConfigurationSection(path)) {
            messages.send(player, "gifts.claim-invalid");
            return false;
        }
        GiftOption gift = pets.catalogue().gift(store.config().getString(path + ".gift", ""));
        if (gift == null) {
            // An entry whose gift no longer exists can never be applied, so it is deleted instead
            // of being left to fail on every claim.
            store.config().set(path, null);
            store.save();
            messages.send(player, "gifts.claim-invalid");
            return false;
        }
        // When applyGift refuses, which is reported to the player as having no pet, the entry is
        // kept so the claim can be retried later.
        if (!pets.applyGift(player, gift)) {
            messages.send(player, "gifts.claim-no-pet");
            return false;
        }
        // Removal happens only after a successful apply, so each entry grants its bond once.
        store.config().set(path, null);
        store.save();
        messages.send(player, "gifts.claimed",
                Map.of("gift", gift.displayName(), "bond", Integer.toString(gift.bondBonus())));
        return true;
    }

    /** Ids the sender may give — used by command tab-completion. */
    public List<String> giftIds(Player sender) {
        List<String> ids = new ArrayList<>();
        for (GiftOption gift : pets.catalogue().gifts().values()) {
            // Uses the same permission rule as send, so completion never offers a gift that send
            // would reject.
            if (gift.permission().isBlank() || sender.hasPermission(gift.permission())) {
                ids.add(gift.id());
            }
        }
        return ids;
    }

    /** Pending claim tokens for a player — used by command tab-completion. */
    public List<String> pendingTokens(Player player) {
        ConfigurationSection section = store.config()
                .getConfigurationSection("gifts." + player.getUniqueId());
        // Returns a fresh mutable list of the recipient's current tokens, or an empty list if they
        // have none.
        return section == null ? List.of() : new ArrayList<>(section.getKeys(false));
    }

    /** Resolves a name to a player (online or cached offline) for targeting. */
    private OfflinePlayer resolve(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        // An exact online name match is tried first.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online;
        }
        // Falls back to the server's cached offline profile; null here is reported by send as a
        // bad target.
        return Bukkit.getOfflinePlayerIfCached(name);
    }
}
