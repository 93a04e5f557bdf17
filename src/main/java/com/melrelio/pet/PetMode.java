/*
 * Pet movement modes parsed from text after trimming and ignoring case; parse reports blank or
 * unknown input as empty, and fromInput turns that into FOLLOW.
 */
package com.melrelio.pet;

import java.util.Locale;
import java.util.Optional;

public enum PetMode {
    FOLLOW,
    STAY,
    CAGE;

    public static PetMode fromInput(String input) {
        return parse(input).orElse(FOLLOW);
    }

    public static Optional<PetMode> parse(String input) {
        if (input == null || input.isBlank()) {
            return Optional.empty();
        }
        // Locale.ROOT keeps upper-casing independent of the default locale.
        String normalized = input.trim().toUpperCase(Locale.ROOT);
        for (PetMode value : values()) {
            if (value.name().equals(normalized)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }
}
