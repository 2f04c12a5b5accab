/*
 * Carries the creative flight computer's decorative flap setting for the block at pos. Config is
 * flattened to its decorative flag on the wire and rebuilt by read.
 */
package ace.flight.network;

import ace.flight.compat.CreativeFlapController;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: the creative flight computer's decorative flap settings. */
public record SetCreativeFlapConfigPayload(BlockPos pos, CreativeFlapController.Config config)
        implements CustomPacketPayload {
    public static final Type<SetCreativeFlapConfigPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_creative_flap_config")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetCreativeFlapConfigPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetCreativeFlapConfigPayload::write, SetCreativeFlapConfigPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // Only decorative is written, so any value added to Config must also be written here and
        // read back in read.
        buf.writeBoolean(config.decorative());
    }

    private static SetCreativeFlapConfigPayload read(RegistryFriendlyByteBuf buf) {
        // A new Config is built from the boolean, after pos is read first to match write.
        return new SetCreativeFlapConfigPayload(buf.readBlockPos(),
            new CreativeFlapController.Config(buf.readBoolean()));
    }
}
