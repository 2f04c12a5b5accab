// Stand-in for the host's class net.neoforged.neoforge.client.event.RenderFrameEvent (NeoForge).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderFrameEvent extends Event {
    public static class Post extends RenderFrameEvent {
    }
}
