/*
 * Builds Adventure TextColor values from hex strings and holds the fixed UI palette, each constant
 * created through hex when the class loads.
 */
package me.rendador.vantaac.util;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

/**
 * Visuelles Farbsystem fuer DeepShield UI.
 */
public final class ColorUtil {

    private ColorUtil() {
    }

    public static final TextColor PRIMARY = hex("#00B5FF");
    public static final TextColor SECONDARY = hex("#9B9B9B");
    public static final TextColor SUCCESS = hex("#71F521");
    public static final TextColor ERROR = hex("#FF2121");
    public static final TextColor WARNING = hex("#FFD900");
    public static final TextColor WHITE = hex("#FFFFFF");

    public static TextColor hex(String hex) {

        if (hex == null || hex.isEmpty()) {
            return NamedTextColor.WHITE;
        }

        // Stripping every # and prepending one accepts both "00B5FF" and "#00B5FF"; unparseable
        // input makes fromHexString return null, which falls through to white.
        String cleaned = hex.replace("#", "");

        TextColor color = TextColor.fromHexString("#" + cleaned);

        if (color != null) {
            return color;
        }

        return NamedTextColor.WHITE;
    }
}
