package com.melrelio.modules.pets.service;

//Pure math for bond accumulation: cap clamping and per-action cooldown checks.
public final class Bonding {

    private Bonding() {
    }

    //Apply a bond gain, returning the new total clamped to the configured ceiling.
    public static int applyCap(int before, int amount, int cap) {
        // Negative inputs count as zero, so a negative cap gives 0 and a negative amount never
        // lowers the total. A total already above the cap drops to the cap: before 120, cap 100
        // gives 100.
        int safeCap = Math.max(0, cap);
        int safeBefore = Math.max(0, before);
        int safeAmount = Math.max(0, amount);
        return Math.min(safeCap, safeBefore + safeAmount);
    }

    //How many points a caller would actually gain after the cap is applied.
    public static int gained(int before, int amount, int cap) {
        // Can be negative when before exceeds the cap: gained(120, 5, 100) is 100 - 120 = -20.
        return applyCap(before, amount, cap) - Math.max(0, before);
    }

    //Whether the given time has reached the next allowed timestamp.
    public static boolean offCooldown(long now, long nextAllowedAt) {
        return now >= nextAllowedAt;
    }

    //Next allowed timestamp from now+cooldown; negative cooldowns count as zero.
    public static long nextAllowedAt(long now, long cooldownMs) {
        long safe = Math.max(0L, cooldownMs);
        return now + safe;
    }
}
