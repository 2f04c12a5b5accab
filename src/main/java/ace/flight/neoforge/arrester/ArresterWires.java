package ace.flight.neoforge.arrester;

import net.neoforged.bus.api.IEventBus;

/** The arrester wires that catch landing aircraft: blocks, menus and their network. */
public final class ArresterWires {
    private ArresterWires() {
    }

    public static void register(IEventBus modEventBus) {
        // The arrester feature registers its blocks and DeviceNetworking.register(modEventBus) here.
    }
}
