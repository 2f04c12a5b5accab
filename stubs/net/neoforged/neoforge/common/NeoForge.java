// Stand-in for the host's class net.neoforged.neoforge.common.NeoForge (NeoForge): the game event bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    /** The real bus; mod-bus events are refused on it. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
            .classChecker(type -> {
                if (IModBusEvent.class.isAssignableFrom(type)) {
                    throw new IllegalArgumentException(type + " is a mod-bus event");
                }
            })
            .build();

    private NeoForge() {
    }
}
