// Stand-in for the host's class net.neoforged.neoforge.network.PacketDistributor (NeoForge).
package net.neoforged.neoforge.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /** Sent by the local client over its connection. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Connection connection = Connection.local();
        connection.sendToServer(payload);
        for (CustomPacketPayload next : payloads) {
            connection.sendToServer(next);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Each payload goes out as its own packet; NeoForge's distributor bundles several payloads
        // into one packet.
        player.connection.send(payload);
        for (CustomPacketPayload next : payloads) {
            player.connection.send(next);
        }
    }
}
