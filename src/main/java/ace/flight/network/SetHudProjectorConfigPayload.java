/*
 * Sends a HUD projector's settings for the block at pos: projection height, projection depth, HUD
 * scale and a body-forward index. write sends three doubles and then a VarInt after the position,
 * and read rebuilds the record in that same order through STREAM_CODEC.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The components are also the wire order, because read hands its values to this canonical
 * constructor by position.
 */
public record SetHudProjectorConfigPayload(BlockPos pos, double projectionHeight, double projectionDepth,
        double hudScale, int bodyForwardIndex) implements CustomPacketPayload {
    /**
     * Both ends look the payload up by this id.
     */
    public static final Type<SetHudProjectorConfigPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_hud_projector_config")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetHudProjectorConfigPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetHudProjectorConfigPayload::write, SetHudProjectorConfigPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // The three doubles are eight bytes each and carry their values exactly as given,
        // including fractions and negatives.
        buf.writeDouble(projectionHeight);
        buf.writeDouble(projectionDepth);
        buf.writeDouble(hudScale);
        // The body-forward index goes last as a VarInt; small indexes cost one byte, so the body
        // is usually 8 + 24 + 1 = 33 bytes.
        buf.writeVarInt(bodyForwardIndex);
    }

    private static SetHudProjectorConfigPayload read(RegistryFriendlyByteBuf buf) {
        // The reads must match the writes one to one: position, three doubles, then the index.
        return new SetHudProjectorConfigPayload(
                buf.readBlockPos(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readVarInt());
    }
}
