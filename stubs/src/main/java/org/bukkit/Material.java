// Stand-in for Bukkit's Material: only the names the config, the plugin and its tests use.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR(Shape.AIR), CAVE_AIR(Shape.AIR), VOID_AIR(Shape.AIR),
    STONE(Shape.CUBE), DEEPSLATE(Shape.CUBE), NETHERRACK(Shape.CUBE), END_STONE(Shape.CUBE),
    BEDROCK(Shape.CUBE), DIRT(Shape.CUBE), GRASS_BLOCK(Shape.CUBE),
    DIAMOND_ORE(Shape.CUBE), DEEPSLATE_DIAMOND_ORE(Shape.CUBE), EMERALD_ORE(Shape.CUBE),
    DEEPSLATE_EMERALD_ORE(Shape.CUBE), GOLD_ORE(Shape.CUBE), DEEPSLATE_GOLD_ORE(Shape.CUBE),
    IRON_ORE(Shape.CUBE), DEEPSLATE_IRON_ORE(Shape.CUBE), ANCIENT_DEBRIS(Shape.CUBE),
    GLASS(Shape.CLEAR_CUBE), TORCH(Shape.OPEN),
    DIAMOND(Shape.ITEM);

    /** How a material fills its cell: nothing, a see-through block, a full opaque cube, or not a block. */
    private enum Shape { AIR, OPEN, CLEAR_CUBE, CUBE, ITEM }

    private final Shape shape;

    Material(Shape shape) {
        this.shape = shape;
    }

    public boolean isBlock() {
        return shape != Shape.ITEM;
    }

    public boolean isAir() {
        return shape == Shape.AIR;
    }

    /** Opaque full cubes hide what is behind them. */
    public boolean isOccluding() {
        return shape == Shape.CUBE;
    }

    /** Blocks with a full collision box. */
    public boolean isSolid() {
        return shape == Shape.CUBE || shape == Shape.CLEAR_CUBE;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public BlockData createBlockData() {
        if (!isBlock()) {
            throw new IllegalArgumentException(name() + " is not a block");
        }
        return new BlockData(this);
    }

    /** Matches "stone", "STONE" or "minecraft:stone"; null when there is no such material. */
    public static Material matchMaterial(String name) {
        String key = name.toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(key);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
