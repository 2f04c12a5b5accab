/*
 * Sends one tool gun selection-group action as two varints: the action code and an index. The
 * record stores both as given. Nothing in this payload checks that the action is one of the listed
 * codes, so the handler must deal with unknown values.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** A selection-group action of the held tool gun: 0 begin, 1 finish, 2 toggle loaded, 3 delete, 4 edit. */
public record ToolGunSelectionActionPayload(int action, int index) implements CustomPacketPayload {
    public static final Type<ToolGunSelectionActionPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "tool_gun_selection_action")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, ToolGunSelectionActionPayload> STREAM_CODEC =
        StreamCodec.ofMember(ToolGunSelectionActionPayload::write, ToolGunSelectionActionPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Writes the action first and then the index, and read takes them back in that order. As
     * varints, small non-negative values take one byte each, while a negative value takes five.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(action);
        buf.writeVarInt(index);
    }

    private static ToolGunSelectionActionPayload read(RegistryFriendlyByteBuf buf) {
        return new ToolGunSelectionActionPayload(buf.readVarInt(), buf.readVarInt());
    }
}
