// Stand-in for the host's class net.neoforged.neoforge.client.event.ClientTickEvent (NeoForge).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static class Post extends ClientTickEvent {
    }
}
