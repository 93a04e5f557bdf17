/*
 * Describes one cosmetic as a fixed value. The constructor cleans up the bond floor, permission
 * and month set, and that month set drives both season checks.
 */
package com.melrelio.modules.pets.catalogue;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Particle;

public record CosmeticOption(String id,
                             String displayName,
                             String description,
                             int minBond,
                             String permission,
                             Set<Integer> months,
                             Material icon,
                             Particle particle) {

    public CosmeticOption {
        permission = permission == null ? "" : permission;
        minBond = Math.max(0, minBond);
        months = Collections.unmodifiableSet(new LinkedHashSet<>(months == null ? Set.of() : months));
    }

    /** A cosmetic with no months is available year-round. */
    public boolean isInSeason() {
        // Takes the current month from the system default time zone.
        return isInSeason(ZonedDateTime.now().getMonthValue());
    }

    public boolean isInSeason(int month) {
        // An empty month set is always in season. With months {12, 1}, month 6 gives false and
        // month 1 gives true.
        return months.isEmpty() || months.contains(month);
    }

    public boolean isSeasonal() {
        return !months.isEmpty();
    }
}
