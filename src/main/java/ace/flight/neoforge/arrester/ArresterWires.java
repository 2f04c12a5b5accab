package ace.flight.neoforge.arrester;

import ace.flight.neoforge.arrester.network.DeviceNetworking;

import net.neoforged.bus.api.IEventBus;

/**
 * The arrester wires that catch landing aircraft. Their device block, block entity and menu are
 * registered with the mod's other blocks in FlightBlocksNeoForge; this joins their network.
 */
public final class ArresterWires {
    private ArresterWires() {
    }

    public static void register(IEventBus modEventBus) {
        DeviceNetworking.register(modEventBus);
    }
}
