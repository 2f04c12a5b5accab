// Stand-in for the host's class net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent (NeoForge).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** Posted when the client leaves its server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
