// Stand-in for the host's interface net.neoforged.neoforge.network.handling.IPayloadHandler (NeoForge).
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
