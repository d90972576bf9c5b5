/*
 * Decides whether a block Material counts as transparent, meaning it should not be treated as a
 * solid, view-blocking block. A static set is filled once at class load by looking up material
 * names one at a time, skipping names the running server's Material enum does not have.
 * isTransparent first checks null or air, then that set, then a chain of name-based rules:
 * suffixes, prefixes and substrings of the enum constant name. Names starting with "WAXED_" are
 * judged by their unwaxed base through unwaxed and a recursive call.
 */
package me.rendador.vantaac.util;

import java.util.EnumSet;

import org.bukkit.Material;

public class TransparentBlocks {
    /**
     * Holds only the constants that resolved when the class loaded. Repeated names are stored
     * once, since EnumSet ignores duplicate adds. It is checked before any string rule, so listed
     * materials never reach the name matching.
     */
    private static final EnumSet<Material> EXPLICIT_TRANSPARENT = EnumSet.noneOf(Material.class);

    static {
        // Names are passed as strings rather than Material constants. A constant the server's enum
        // lacks is then skipped at runtime instead of failing the whole static initializer.
        safeAdd("GLASS");
        safeAdd("GLASS_PANE");
        safeAdd("TINTED_GLASS");
        safeAdd("IRON_BARS");
        safeAdd("CHAIN");
        safeAdd("TORCH");
        safeAdd("WALL_TORCH");
        safeAdd("SOUL_TORCH");
        safeAdd("SOUL_WALL_TORCH");
        safeAdd("REDSTONE_TORCH");
        safeAdd("REDSTONE_WALL_TORCH");
        safeAdd("LANTERN");
        safeAdd("SOUL_LANTERN");

        // Plants and vegetation
        safeAdd("SHORT_GRASS");
        safeAdd("TALL_GRASS");
        safeAdd("FERN");
        safeAdd("LARGE_FERN");
        safeAdd("DEAD_BUSH");
        safeAdd("SEAGRASS");
        safeAdd("TALL_SEAGRASS");
        safeAdd("KELP");
        safeAdd("KELP_PLANT");
        safeAdd("BAMBOO");
        safeAdd("BAMBOO_SAPLING");
        safeAdd("SUGAR_CANE");
        safeAdd("CACTUS");
        safeAdd("SWEET_BERRY_BUSH");
        safeAdd("CAVE_VINES");
        safeAdd("CAVE_VINES_PLANT");
        safeAdd("SPORE_BLOSSOM");
        safeAdd("HANGING_ROOTS");
        safeAdd("SMALL_DRIPLEAF");
        safeAdd("BIG_DRIPLEAF");
        safeAdd("BIG_DRIPLEAF_STEM");
        safeAdd("GLOW_LICHEN");
        safeAdd("MOSS_CARPET");
        safeAdd("PINK_PETALS");
        safeAdd("PITCHER_PLANT");
        safeAdd("PITCHER_CROP");
        safeAdd("TORCHFLOWER");
        safeAdd("TORCHFLOWER_CROP");

        // Saplings and azaleas
        safeAdd("OAK_SAPLING");
        safeAdd("SPRUCE_SAPLING");
        safeAdd("BIRCH_SAPLING");
        safeAdd("JUNGLE_SAPLING");
        safeAdd("ACACIA_SAPLING");
        safeAdd("DARK_OAK_SAPLING");
        safeAdd("CHERRY_SAPLING");
        safeAdd("MANGROVE_PROPAGULE");
        safeAdd("AZALEA");
        safeAdd("FLOWERING_AZALEA");
        safeAdd("PALE_OAK_SAPLING");

        // Flowers
        safeAdd("DANDELION");
        safeAdd("POPPY");
        safeAdd("BLUE_ORCHID");
        safeAdd("ALLIUM");
        safeAdd("AZURE_BLUET");
        safeAdd("RED_TULIP");
        safeAdd("ORANGE_TULIP");
        safeAdd("WHITE_TULIP");
        safeAdd("PINK_TULIP");
        safeAdd("OXEYE_DAISY");
        safeAdd("CORNFLOWER");
        safeAdd("LILY_OF_THE_VALLEY");
        safeAdd("WITHER_ROSE");
        safeAdd("SUNFLOWER");
        safeAdd("LILAC");
        safeAdd("ROSE_BUSH");
        safeAdd("PEONY");
        safeAdd("LILY_PAD");
        safeAdd("OPEN_EYEBLOSSOM");
        safeAdd("CLOSED_EYEBLOSSOM");
        safeAdd("WILDFLOWERS");
        safeAdd("CACTUS_FLOWER");

        // Fungi and nether plants
        safeAdd("RED_MUSHROOM");
        safeAdd("BROWN_MUSHROOM");
        safeAdd("CRIMSON_FUNGUS");
        safeAdd("WARPED_FUNGUS");
        safeAdd("CRIMSON_ROOTS");
        safeAdd("WARPED_ROOTS");
        safeAdd("NETHER_SPROUTS");
        safeAdd("WEEPING_VINES");
        safeAdd("WEEPING_VINES_PLANT");
        safeAdd("TWISTING_VINES");
        safeAdd("TWISTING_VINES_PLANT");
        safeAdd("CHORUS_PLANT");
        safeAdd("CHORUS_FLOWER");

        // Dry grass, bushes and leaf litter
        safeAdd("SHORT_DRY_GRASS");
        safeAdd("TALL_DRY_GRASS");
        safeAdd("BUSH");
        safeAdd("FIREFLY_BUSH");
        safeAdd("LEAF_LITTER");

        // Decorations, rods, and others
        safeAdd("COBWEB");
        safeAdd("LADDER");
        safeAdd("VINE");
        safeAdd("SCAFFOLDING");
        safeAdd("SNOW");
        safeAdd("POWDER_SNOW");
        safeAdd("WATER");
        safeAdd("LAVA");
        safeAdd("LEVER");
        safeAdd("TRIPWIRE");
        safeAdd("TRIPWIRE_HOOK");
        safeAdd("STRING");
        safeAdd("LIGHTNING_ROD");
        safeAdd("END_ROD");
        safeAdd("CANDLE");
        safeAdd("FLOWER_POT");
        safeAdd("BREWING_STAND");
        safeAdd("BELL");
        safeAdd("POINTED_DRIPSTONE");
        safeAdd("AMETHYST_CLUSTER");
        safeAdd("SMALL_AMETHYST_BUD");
        safeAdd("MEDIUM_AMETHYST_BUD");
        safeAdd("LARGE_AMETHYST_BUD");
        safeAdd("MANGROVE_ROOTS");
        safeAdd("SCULK_VEIN");
        safeAdd("SCULK_SENSOR");
        safeAdd("CALIBRATED_SCULK_SENSOR");
        safeAdd("CONDUIT");
        safeAdd("NETHER_PORTAL");
        safeAdd("END_PORTAL");
        safeAdd("END_GATEWAY");
        safeAdd("BARRIER");
        safeAdd("COPPER_GRATE");
        safeAdd("EXPOSED_COPPER_GRATE");
        safeAdd("WEATHERED_COPPER_GRATE");
        safeAdd("OXIDIZED_COPPER_GRATE");
        safeAdd("WAXED_COPPER_GRATE");
        safeAdd("WAXED_EXPOSED_COPPER_GRATE");
        safeAdd("WAXED_WEATHERED_COPPER_GRATE");
        safeAdd("WAXED_OXIDIZED_COPPER_GRATE");
        safeAdd("DECORATED_POT");
        safeAdd("TRIAL_SPAWNER");
        safeAdd("VAULT");
        safeAdd("PALE_HANGING_MOSS");
        safeAdd("RESIN_CLUMP");

        // Slimes / ice / bee blocks
        safeAdd("ICE");
        safeAdd("FROSTED_ICE");
        safeAdd("HONEY_BLOCK");
        safeAdd("SLIME_BLOCK");

        // Animals / tech / utility
        safeAdd("TURTLE_EGG");
        safeAdd("SNIFFER_EGG");
        safeAdd("SEA_PICKLE");
        safeAdd("CAMPFIRE");
        safeAdd("SOUL_CAMPFIRE");
        safeAdd("DAYLIGHT_DETECTOR");
        safeAdd("ENCHANTING_TABLE");
        safeAdd("STONECUTTER");
        safeAdd("GRINDSTONE");
        safeAdd("LECTERN");
        safeAdd("COMPOSTER");
        safeAdd("HOPPER");
        safeAdd("CAULDRON");
        safeAdd("WATER_CAULDRON");
        safeAdd("LAVA_CAULDRON");
        safeAdd("POWDER_SNOW_CAULDRON");
        safeAdd("ANVIL");
        safeAdd("CHIPPED_ANVIL");
        safeAdd("DAMAGED_ANVIL");
        safeAdd("CHEST");
        safeAdd("TRAPPED_CHEST");
        safeAdd("ENDER_CHEST");
        safeAdd("DRAGON_EGG");
        safeAdd("OCHRE_FROGLIGHT");
        safeAdd("VERDANT_FROGLIGHT");
        safeAdd("PEARLESCENT_FROGLIGHT");
        safeAdd("WHEAT");
        safeAdd("CARROTS");
        safeAdd("POTATOES");
        safeAdd("BEETROOTS");
        safeAdd("MELON_STEM");
        safeAdd("PUMPKIN_STEM");
        safeAdd("ATTACHED_MELON_STEM");
        safeAdd("ATTACHED_PUMPKIN_STEM");
        safeAdd("NETHER_WART");

        // Rails
        safeAdd("RAIL");
        safeAdd("POWERED_RAIL");
        safeAdd("DETECTOR_RAIL");
        safeAdd("ACTIVATOR_RAIL");

        // Redstone
        safeAdd("REDSTONE_WIRE");
        safeAdd("REPEATER");
        safeAdd("COMPARATOR");
        // “_BUTTON” and “_PRESSURE_PLATE” are handled as suffixes

        // Heads (wall variants included explicitly; suffix rules also cover)
        safeAdd("SKELETON_SKULL");
        safeAdd("SKELETON_WALL_SKULL");
        safeAdd("WITHER_SKELETON_SKULL");
        safeAdd("WITHER_SKELETON_WALL_SKULL");
        safeAdd("ZOMBIE_HEAD");
        safeAdd("ZOMBIE_WALL_HEAD");
        safeAdd("PLAYER_HEAD");
        safeAdd("PLAYER_WALL_HEAD");
        safeAdd("CREEPER_HEAD");
        safeAdd("CREEPER_WALL_HEAD");
        safeAdd("DRAGON_HEAD");
        safeAdd("DRAGON_WALL_HEAD");
        safeAdd("PIGLIN_HEAD");
        safeAdd("PIGLIN_WALL_HEAD");
    }

    /**
     * Material.valueOf throws IllegalArgumentException when no constant has exactly this name.
     * Catching it drops that one entry and lets the static block go on with the rest of the list.
     */
    private static void safeAdd(String name) {
        try {
            EXPLICIT_TRANSPARENT.add(Material.valueOf(name));
        } catch (IllegalArgumentException ignored) {
            // Material missing in this server version/build; skip gracefully
        }
    }

    /**
     * The checks run in order and the first one that matches returns true. If none matches, the
     * method returns false. For example, OAK_STAIRS is not in the explicit set, but it ends with
     * "_STAIRS", so it returns true. All matching is done on material.name(), so a rule catches
     * every constant whose name fits the pattern, including ones not listed above.
     */
    public static boolean isTransparent(Material material) {
        // Null counts as transparent. unwaxed relies on this when it returns null. isAir() covers
        // the game's air variants, not only AIR.
        if (material == null || material.isAir()) return true;

        // Fast explicit check
        if (EXPLICIT_TRANSPARENT.contains(material)) return true;

        // Categories / suffix-based rules (robust to new variants)
        final String name = material.name();

        // Glass & transparent panes
        if (name.endsWith("_GLASS")) return true;
        // Matches stained panes such as RED_STAINED_GLASS_PANE, which the "_GLASS" suffix above
        // does not, because the name ends in "_PANE".
        if (name.endsWith("_GLASS_PANE")) return true;

        // Openings/switches/signage/banners/carpets/etc.
        if (name.endsWith("_DOOR")) return true;
        // Every suffix rule returns true, so their order does not change the result. Only the
        // WAXED_ branch and the final false can give a different answer.
        if (name.endsWith("_FENCE")) return true;
        if (name.endsWith("_FENCE_GATE")) return true;
        if (name.endsWith("_GATE")) return true;
        if (name.endsWith("_TRAPDOOR")) return true;
        if (name.endsWith("_LEAVES")) return true;
        if (name.endsWith("_SIGN")) return true;
        if (name.endsWith("_WALL_SIGN")) return true;
        if (name.endsWith("_HANGING_SIGN")) return true;
        if (name.endsWith("_BANNER")) return true;
        if (name.endsWith("_WALL_BANNER")) return true;
        if (name.endsWith("_CARPET")) return true;

        // Slabs & stairs (common “non-occluding” blocks)
        if (name.endsWith("_SLAB")) return true;
        if (name.endsWith("_STAIRS")) return true;

        // Pressure plates & buttons
        if (name.endsWith("_PRESSURE_PLATE")) return true;
        if (name.endsWith("_BUTTON")) return true;

        // Candles & copper grates
        if (name.endsWith("_CANDLE")) return true;
        if (name.endsWith("_CANDLE_CAKE")) return true;
        if (name.endsWith("_GRATE")) return true;

        // Common heads (wall & standing, playerhead variants)
        if (name.endsWith("_WALL_HEAD")) return true;
        if (name.endsWith("_WALL_SKULL")) return true;
        // These broader suffixes also match the wall forms checked just above; ZOMBIE_WALL_HEAD,
        // for example, ends with "_HEAD".
        if (name.endsWith("_HEAD")) return true;
        if (name.endsWith("_SKULL")) return true;

        // Plant families (defensive coverage)
        if (name.endsWith("_SAPLING")) return true;
        if (name.endsWith("_ROOTS")) return true;
        if (name.endsWith("_FUNGUS")) return true;
        if (name.endsWith("_VINES")) return true;
        if (name.endsWith("_VINES_PLANT")) return true;

        // Froglights
        if (name.endsWith("_FROGLIGHT")) return true;

        // Potted plants (Flower Pot with plant inside)
        if (name.startsWith("POTTED_")) return true;

        // Waxed variants mirror their base
        if (name.startsWith("WAXED_")) return isTransparent(unwaxed(name));

        // Flowers & decorative flowers
        if (name.contains("_FLOWER")) return true;

        // Coral blocks & coral fans/walls
        if (name.contains("CORAL")) return true;

        // Campfire-like blocks
        if (name.contains("CAMPFIRE")) return true;

        // Cauldrons & anvils families
        if (name.contains("CAULDRON")) return true;
        // The contains rules match the text anywhere in the name. Any constant with ANVIL in it,
        // such as CHIPPED_ANVIL, returns true.
        if (name.contains("ANVIL")) return true;

        // Anything that matched no rule counts as not transparent. For example, STONE is not in
        // the set and fits no pattern, so it reaches this line.
        return false;
    }

    /**
     * Maps a waxed name to its base material so the base's result can be reused. For example,
     * WAXED_CUT_COPPER becomes CUT_COPPER. The recursive call then returns false for it, because
     * CUT_COPPER matches no rule.
     */
    private static Material unwaxed(String name) {
        // The caller only calls this after checking startsWith("WAXED_"), so cutting off the
        // prefix length always leaves the base name.
        final String base = name.substring("WAXED_".length());
        try {
            return Material.valueOf(base);
        } catch (IllegalArgumentException ignored) {
            // When no base material exists, the null goes back into isTransparent, and its first
            // check returns true for null.
            return null;
        }
    }
}
