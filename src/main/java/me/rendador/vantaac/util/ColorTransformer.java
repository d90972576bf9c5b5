/*
 * Normalizes a color string to a #RRGGBB hex string and, through ColorUtil.hex, to a TextColor.
 * toHex runs the checks in a fixed order: an empty check, then normalization, then a leading-#
 * pass-through, then lookup among the sixteen named Minecraft colors, then a bare-hex parse.
 * Anything else becomes white.
 */
package me.rendador.vantaac.util;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.format.TextColor;

/**
 * Konvertiert Farb-Strings in Adventure TextColor-Objekte.
 * Unterstuetzt Hex-Codes (#RRGGBB) und Minecraft-Farbnamen.
 */
public final class ColorTransformer {

    private ColorTransformer() {
    }

    private static final Map<String, String> NAME_TO_HEX =
            new HashMap<>();

    static {
        NAME_TO_HEX.put("black", "#000000");
        NAME_TO_HEX.put("dark_blue", "#0000AA");
        NAME_TO_HEX.put("dark_green", "#00AA00");
        NAME_TO_HEX.put("dark_aqua", "#00AAAA");
        NAME_TO_HEX.put("dark_red", "#AA0000");
        NAME_TO_HEX.put("dark_purple", "#AA00AA");
        NAME_TO_HEX.put("gold", "#FFAA00");
        NAME_TO_HEX.put("gray", "#AAAAAA");
        NAME_TO_HEX.put("dark_gray", "#555555");
        NAME_TO_HEX.put("blue", "#5555FF");
        NAME_TO_HEX.put("green", "#55FF55");
        NAME_TO_HEX.put("aqua", "#55FFFF");
        NAME_TO_HEX.put("red", "#FF5555");
        NAME_TO_HEX.put("light_purple", "#FF55FF");
        NAME_TO_HEX.put("yellow", "#FFFF55");
        NAME_TO_HEX.put("white", "#FFFFFF");
    }

    public static String toHex(String color) {

        if (color == null || color.isEmpty()) {
            return "#FFFFFF";
        }

        // Normalizing first lets " Dark Blue " match the key dark_blue; trim runs before the space
        // replacement, so only inner spaces become underscores.
        String trimmed = color.trim().toLowerCase().replace(" ", "_");

        // A leading # is taken as hex already and only uppercased, with no digit check;
        // toTextColor relies on ColorUtil.hex to fall back to white when it does not parse.
        if (trimmed.startsWith("#")) {
            return trimmed.toUpperCase();
        }

        String mapped = NAME_TO_HEX.get(trimmed);
        if (mapped != null) {
            return mapped;
        }

        // Bare hex without a # is accepted when it parses as a base-16 int, e.g. "ff5555" becomes
        // "#FF5555"; text that fails the parse, or is too large for an int, yields white.
        try {
            String clean = trimmed.replace("#", "");
            Integer.parseInt(clean, 16);
            return "#" + clean.toUpperCase();
        } catch (NumberFormatException ignored) {
            return "#FFFFFF";
        }
    }

    public static TextColor toTextColor(String color) {

        return ColorUtil.hex(toHex(color));
    }
}
