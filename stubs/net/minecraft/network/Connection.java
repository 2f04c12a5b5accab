// Stand-in for the host's class net.minecraft.network.Connection (Minecraft): the link between one player's client and
// the server. Payloads cross it through their codecs and reach the receiving side's registered handler.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class Connection {
    private static Connection local;

    private final ServerPlayer player;
    private final List<CustomPacketPayload> received = new ArrayList<>();
    private final List<Component> receivedMessages = new ArrayList<>();

    public Connection(ServerPlayer player) {
        this.player = player;
    }

    /** The connection of the client running in this process. */
    public static Connection local() {
        if (local == null) {
            throw new IllegalStateException("No client is connected");
        }
        return local;
    }

    /** The host makes this the local client's connection. */
    public void connectAsLocalClient() {
        local = this;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public void sendToServer(CustomPacketPayload payload) {
        NetworkRegistry.deliver(payload, PacketFlow.SERVERBOUND, new Context(PacketFlow.SERVERBOUND));
    }

    public void send(CustomPacketPayload payload) {
        received.add(NetworkRegistry.deliver(payload, PacketFlow.CLIENTBOUND, new Context(PacketFlow.CLIENTBOUND)));
    }

    /**
     * Server to client: the local client opens the menu's screen on its own copy of the menu, which from then on takes
     * the server menu's data slots. Another player's client, or a menu without a screen, opens nothing.
     */
    public void openScreen(AbstractContainerMenu menu, Component title) {
        Minecraft client = Minecraft.getInstance();
        if (this != local || client.player == null) {
            return;
        }
        AbstractContainerMenu before = client.player.containerMenu;
        MenuScreens.create(menu.getType(), client, menu.containerId, title);
        AbstractContainerMenu copy = client.player.containerMenu;
        if (copy != null && copy != before) {
            menu.setSynchronizer((changed, id, value) -> copy.setData(id, value));
        }
    }

    /** What the client received, decoded, in order. */
    public List<CustomPacketPayload> received() {
        return received;
    }

    public List<Component> receivedMessages() {
        return receivedMessages;
    }

    private final class Context implements IPayloadContext {
        private final PacketFlow flow;

        Context(PacketFlow flow) {
            this.flow = flow;
        }

        @Override
        public Player player() {
            // Client-bound handlers see the client's own player, once the client has one.
            if (flow == PacketFlow.CLIENTBOUND && Minecraft.getInstance().player != null) {
                return Minecraft.getInstance().player;
            }
            if (flow == PacketFlow.CLIENTBOUND) {
                throw new UnsupportedOperationException("The stand-in client has no local player");
            }
            return player;
        }

        @Override
        public PacketFlow flow() {
            return flow;
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
