package me.rendador.vantaac.antifreecam.packet;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.protocol.world.states.type.StateType;
import com.github.retrooper.packetevents.protocol.world.states.type.StateTypes;

/**
 * The global state ids of the air blocks, which differ between protocol versions, so they are
 * looked up once for the server's version rather than hard-coded.
 */
public final class AirBlockStateIds {

    private final int air;
    private final int caveAir;
    private final int voidAir;

    private AirBlockStateIds(int air, int caveAir, int voidAir) {
        this.air = air;
        this.caveAir = caveAir;
        this.voidAir = voidAir;
    }

    public static AirBlockStateIds forVersion(ClientVersion version) {
        return new AirBlockStateIds(idOf(version, StateTypes.AIR), idOf(version, StateTypes.CAVE_AIR),
                idOf(version, StateTypes.VOID_AIR));
    }

    private static int idOf(ClientVersion version, StateType type) {
        return WrappedBlockState.getDefaultState(version, type).getGlobalId();
    }

    /** The plain air state, used where a fill id is missing. */
    public int air() {
        return air;
    }

    /** True for any of the three air states. */
    public boolean isAir(int globalId) {
        return globalId == air || globalId == caveAir || globalId == voidAir;
    }
}
