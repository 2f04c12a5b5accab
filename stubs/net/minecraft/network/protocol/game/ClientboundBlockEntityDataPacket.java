// Stand-in for the host's class net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket (Minecraft): a
// block entity's update tag for the clients that see its block.
package net.minecraft.network.protocol.game;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
    };
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(CompoundTag tag) {
        this.tag = tag;
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        // Keeps no position or type and uses an empty registry lookup, unlike the game.
        return new ClientboundBlockEntityDataPacket(blockEntity.getUpdateTag(REGISTRIES));
    }

    public CompoundTag getTag() {
        return tag;
    }
}
