/*
 * Sends whether the propeller linked at pos may run in reverse. The payload is just the position
 * and one flag, written and read in that order by the codec.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: whether a linked propeller may run in reverse. */
public record SetGyroscopicPropellerConfigPayload(BlockPos pos, boolean allowReverse) implements CustomPacketPayload {
    /**
     * This id routes the bytes to the codec below; it must be registered on both sides.
     */
    public static final Type<SetGyroscopicPropellerConfigPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_gyroscopic_propeller_config")
    );
    /**
     * ofMember binds the instance write and the static read into one codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetGyroscopicPropellerConfigPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetGyroscopicPropellerConfigPayload::write, SetGyroscopicPropellerConfigPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // The position is packed into eight bytes as one long.
        buf.writeBlockPos(pos);
        // The flag takes one byte, so the body is always nine bytes.
        buf.writeBoolean(allowReverse);
    }

    private static SetGyroscopicPropellerConfigPayload read(RegistryFriendlyByteBuf buf) {
        // Position first, then the flag, as written.
        return new SetGyroscopicPropellerConfigPayload(buf.readBlockPos(), buf.readBoolean());
    }
}
