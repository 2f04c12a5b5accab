// Stand-in for the host's class net.neoforged.fml.event.lifecycle.FMLClientSetupEvent (FML).
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    /** The stand-in has one thread, so the work runs at once; a failure fails the boot. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
