// Stand-in for the host's class net.minecraft.network.Connection (Minecraft): the link between one player's client and
// the server. Payloads cross it through their codecs and reach the receiving side's registered handler.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The game's Connection sends packets through a netty channel; this one has no channel and hands
 * payloads through NetworkRegistry.deliver straight to the receiving side in the same process, so
 * they are handled inside the send call.
 */
public class Connection {
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
    };
    private static Connection local;

    private final ServerPlayer player;
    private final List<CustomPacketPayload> received = new ArrayList<>();
    private final List<Component> receivedMessages = new ArrayList<>();

    public Connection(ServerPlayer player) {
        this.player = player;
    }

    /** The connection of the client running in this process. */
    public static Connection local() {
        // The game keeps no single static local connection; here the one set by
        // connectAsLocalClient stands for the client, and each client-side method acts only when
        // called on it.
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

    /**
     * The block update and block entity data packets: the local client's level, when it shows the same dimension, takes
     * the block and the update tag of the block entity's data packet, where it sends one.
     */
    public void sendBlockUpdate(Level level, BlockPos pos) {
        Minecraft client = Minecraft.getInstance();
        if (this != local || client.level == null || client.level.dimension() != level.dimension()) {
            return;
        }
        client.level.setBlock(pos, level.getBlockState(pos), 3);
        BlockEntity server = level.getBlockEntity(pos);
        BlockEntity copy = client.level.getBlockEntity(pos);
        if (server != null && copy != null
                && server.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet) {
            copy.handleUpdateTag(packet.getTag(), REGISTRIES);
        }
    }

    /** The container close packet: the local client closes the menu's screen. */
    public void sendContainerClose() {
        Minecraft client = Minecraft.getInstance();
        if (this == local && client.player != null) {
            client.player.clientSideCloseContainer();
        }
    }

    /**
     * The packets of the player's tick between the server and the local client: the client's input (a sneaking rider
     * gets off), then the inventory's and the worn armour's changes, the position and the vehicle to the client's
     * player.
     */
    public void sendPlayerUpdates() {
        Minecraft client = Minecraft.getInstance();
        if (this != local || client.player == null) {
            return;
        }
        if (client.player.isShiftKeyDown() && player.getVehicle() != null) {
            player.stopRiding();
        }
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!ItemStack.matches(stack, client.player.getInventory().getItem(slot))) {
                client.player.getInventory().setItem(slot, stack.copy());
            }
        }
        for (EquipmentSlot slot : List.of(EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST,
                EquipmentSlot.HEAD)) {
            if (!ItemStack.matches(player.getItemBySlot(slot), client.player.getItemBySlot(slot))) {
                client.player.setItemSlot(slot, player.getItemBySlot(slot).copy());
            }
        }
        client.player.setPos(player.position());
        Entity vehicle = player.getVehicle();
        if (vehicle == null) {
            client.player.stopRiding();
        } else if (!(client.player.getVehicle() instanceof ClientCopy copy && copy.entity == vehicle)) {
            client.player.startRiding(new ClientCopy(vehicle), true);
        }
    }

    /** The client's copy of a server entity, where the entity is. */
    private static final class ClientCopy extends Entity {
        private final Entity entity;

        ClientCopy(Entity entity) {
            this.entity = entity;
        }

        @Override
        public Vec3 position() {
            return entity.position();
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
            // Runs the work at once on the caller's thread and returns an already completed
            // future, whereas NeoForge queues it onto the game's main thread.
            work.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
