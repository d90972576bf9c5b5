package me.rendador.vantaac.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Turns the '&amp;'-coded strings of config.yml and messages.yml into components, so server owners
 * write colours the way they already know from other plugins.
 */
public final class TextUtil {

    /**
     * '&amp;' colour and format codes, plus '&amp;#RRGGBB' hex colours.
     */
    private static final LegacyComponentSerializer SERIALIZER = LegacyComponentSerializer.builder()
            .character('&')
            .hexCharacter('#')
            .hexColors()
            .build();

    private TextUtil() {
    }

    /**
     * A null or empty string gives an empty component rather than failing, because callers pass
     * values straight from files that may lack the key.
     */
    public static Component deserialize(String text) {
        if (text == null || text.isEmpty()) {
            return Component.empty();
        }
        return SERIALIZER.deserialize(text);
    }
}
