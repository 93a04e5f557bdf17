/*
 * Turns & colour codes into Adventure components and strips colour codes from plain strings.
 */
package com.melrelio.util;

import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/** Texts with {@code &} colour codes. */
public final class Text {

    /**
     * Matches & or § followed by a hex digit, a format letter k–o or the reset r, in either case.
     */
    private static final Pattern COLOR_CODES = Pattern.compile("(?i)[&§][0-9a-fk-or]");

    private Text() {
    }

    public static Component component(String text) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text == null ? "" : text);
    }

    public static String stripColors(String text) {
        return text == null ? "" : COLOR_CODES.matcher(text).replaceAll("");
    }
}
