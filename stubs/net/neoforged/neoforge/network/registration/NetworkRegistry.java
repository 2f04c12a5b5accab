// Stand-in for the host's class net.neoforged.neoforge.network.registration.NetworkRegistry (NeoForge): the registered
// payloads, and their delivery through an encode/decode round trip to the handler of the receiving side.
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, PayloadRegistration<?>> PAYLOADS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    static void register(PayloadRegistration<?> registration) {
        if (PAYLOADS.putIfAbsent(registration.type().id(), registration) != null) {
            throw new IllegalStateException("Payload " + registration.type().id() + " is already registered");
        }
    }

    /** The stand-in's client knows every registered payload. */
    public static boolean hasChannel(Connection connection, ResourceLocation id) {
        // The connection is ignored here; NeoForge's answer depends on the channels that
        // connection negotiated.
        return PAYLOADS.containsKey(id);
    }

    public static Map<ResourceLocation, PayloadRegistration<?>> payloads() {
        return Collections.unmodifiableMap(PAYLOADS);
    }

    /** Encodes, decodes and hands the copy to the receiving side's handler; returns the copy. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> T deliver(T payload, PacketFlow flow, IPayloadContext context) {
        PayloadRegistration<T> registration = (PayloadRegistration<T>) PAYLOADS.get(payload.type().id());
        if (registration == null || registration.flow() != flow) {
            throw new IllegalStateException("No " + flow + " payload registered as " + payload.type().id());
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registration.codec().encode(buffer, payload);
        T received = registration.codec().decode(buffer);
        if (buffer.isReadable()) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes()
                    + " bytes unread");
        }
        registration.handler().handle(received, context);
        return received;
    }
}
