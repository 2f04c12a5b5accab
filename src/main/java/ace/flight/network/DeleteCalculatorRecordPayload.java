/*
 * Carries a request to delete the record with recordId from the calculator held in hand, with
 * calculatorId sent so the stack can be matched. The fields go out as the hand's enum ordinal, the
 * UUID and a var-int, and read takes them back in that order.
 */
package ace.flight.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;

/** Deletes one record of the calculator held in hand; both ids must match the stack. */
public record DeleteCalculatorRecordPayload(InteractionHand hand, UUID calculatorId, int recordId)
        implements CustomPacketPayload {
    public static final Type<DeleteCalculatorRecordPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "delete_calculator_record")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, DeleteCalculatorRecordPayload> STREAM_CODEC =
        StreamCodec.ofMember(DeleteCalculatorRecordPayload::write, DeleteCalculatorRecordPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // writeEnum sends the ordinal, which readEnum in read turns back into the InteractionHand
        // constant.
        buf.writeEnum(hand);
        buf.writeUUID(calculatorId);
        buf.writeVarInt(recordId);
    }

    private static DeleteCalculatorRecordPayload read(RegistryFriendlyByteBuf buf) {
        return new DeleteCalculatorRecordPayload(buf.readEnum(InteractionHand.class), buf.readUUID(), buf.readVarInt());
    }
}
