package ace.flight.neoforge.redstone;

import net.neoforged.bus.api.IEventBus;

/** The loader side of the navigation redstone output. */
public final class RedstoneOutputNeoForge {
    private RedstoneOutputNeoForge() {
    }

    public static void register(IEventBus modEventBus) {
        // The redstone output feature registers its listeners here.
    }
}
