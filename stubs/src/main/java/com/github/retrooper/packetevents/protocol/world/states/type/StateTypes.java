// Stand-in for PacketEvents' block type registry. It mirrors the block names of the server stand-in's
// Material enum, one state per block, global ids in enum order (air first).
package com.github.retrooper.packetevents.protocol.world.states.type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;

public final class StateTypes {
    private static final List<StateType> BY_ID = new ArrayList<>();
    private static final Map<String, StateType> BY_NAME = new HashMap<>();

    static {
        for (Material material : Material.values()) {
            if (material.isBlock()) {
                StateType type = new StateType(material.name().toLowerCase(Locale.ROOT), material.isAir(), BY_ID.size());
                BY_ID.add(type);
                BY_NAME.put(type.getName(), type);
            }
        }
    }

    public static final StateType AIR = getByName("air");
    public static final StateType CAVE_AIR = getByName("cave_air");
    public static final StateType VOID_AIR = getByName("void_air");

    private StateTypes() {
    }

    /** Accepts "stone" or "minecraft:stone"; unknown names give null. */
    public static StateType getByName(String name) {
        String key = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        return BY_NAME.get(key.toLowerCase(Locale.ROOT));
    }

    /** The type with this global id, or null past the registry. */
    public static StateType byGlobalId(int globalId) {
        return globalId >= 0 && globalId < BY_ID.size() ? BY_ID.get(globalId) : null;
    }

    public static int globalIdOf(StateType type) {
        return type.globalId();
    }
}
