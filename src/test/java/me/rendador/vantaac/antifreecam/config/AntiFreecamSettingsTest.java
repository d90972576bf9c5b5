/*
 * Checks how AntiFreecamSettings.from reads YAML parsed by Bukkit's YamlConfiguration from a
 * literal string. The reveal line is pushed to at least eight above the hide line, and the mask
 * line is pushed above the reveal line. Missing or mistyped keys fall back to defaults, and radius
 * and budget are kept at one or more.
 */
package me.rendador.vantaac.antifreecam.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class AntiFreecamSettingsTest {

    private static AntiFreecamSettings from(String yaml) {
        return AntiFreecamSettings.from(YamlConfiguration.loadConfiguration(new StringReader(yaml)));
    }

    @Test
    void revealStaysEightAboveTheHideLineAndMaskAboveReveal() {
        // Hide 40 lifts reveal from 42 to 40 + 8 = 48; mask 46 then sits below it and becomes 48 +
        // 4 = 52.
        AntiFreecamSettings raised = from("antifreecam:\n  hide-blocks-below-y: 40\n  reveal-below-y: 42\n  mask-above-y: 46\n");
        assertEquals(48, raised.revealBelowY());
        assertEquals(52, raised.maskAboveY());

        // Reveal 50 is kept; a mask equal to reveal is not above it, so it moves to 50 + 4 = 54.
        AntiFreecamSettings equalLines = from("antifreecam:\n  reveal-below-y: 50\n  mask-above-y: 50\n");
        assertEquals(50, equalLines.revealBelowY());
        assertEquals(54, equalLines.maskAboveY());

        // An exact eight-block gap and a mask one above reveal are both left as given.
        AntiFreecamSettings exactGap = from("antifreecam:\n  hide-blocks-below-y: 30\n  reveal-below-y: 38\n  mask-above-y: 39\n");
        assertEquals(38, exactGap.revealBelowY());
        assertEquals(39, exactGap.maskAboveY());
    }

    @Test
    void missingOrMistypedKeysFallBackAndRadiusAndBudgetAreAtLeastOne() {
        assertEquals(new AntiFreecamSettings(true, 30, 46, 42, 2000, 3, 16, "AUTO"), from(""));

        // The mask value "high" is not a number and falls back to 46, radius 0 and budget -5 are
        // raised to 1, and the top-level fill-block leaves the fill at AUTO.
        AntiFreecamSettings settings = from("hide-blocks-below-y: 20\nfill-block: STONE\nantifreecam:\n"
                + "  mask-above-y: high\n  reveal-radius-chunks: 0\n  chunk-refresh-budget-per-tick: -5\n");
        assertEquals(20, settings.hideBlocksBelowY());
        assertEquals(46, settings.maskAboveY());
        assertEquals(1, settings.revealRadiusChunks());
        assertEquals(1, settings.chunkRefreshBudgetPerTick());
        assertEquals("AUTO", settings.fillBlock());
    }
}
