package com.melrelio.modules.pets.service;

import java.util.function.IntPredicate;

// Returns the highest slot count from 1 to maxScan that the predicate grants, but never less than
// the default (or one).
public final class SlotLimits {

    private SlotLimits() {}

    public static int resolve(int defaultSlots, int maxScan, IntPredicate hasSlotPerm) {
        // A default below 1 is raised to 1. With maxScan below 1 the loop is skipped. For example,
        // default 2 with granted caps 1 and 5 gives 5.
        int limit = Math.max(1, defaultSlots);
        for (int cap = 1; cap <= maxScan; cap++) {
            if (hasSlotPerm.test(cap)) {
                limit = Math.max(limit, cap);
            }
        }
        return limit;
    }
}
