/*
 * Round-trips SetFccMotionDebugPayload through its STREAM_CODEC on a fresh buffer. Decoding must
 * give back an equal payload, and leaving no unread bytes shows that decode consumes exactly what
 * encode writes.
 */
package ace.flight.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.Test;

/** The wire of the one flight computer payload no job sends (its sender is not in the tree); the rest cross it sent. */
class FccPayloadCodecTest {
    @Test
    void theMotionDebugSwitchSurvivesTheWire() {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        SetFccMotionDebugPayload.STREAM_CODEC.encode(buf, new SetFccMotionDebugPayload(true));
        assertEquals(new SetFccMotionDebugPayload(true), SetFccMotionDebugPayload.STREAM_CODEC.decode(buf));
        assertFalse(buf.isReadable());
    }
}
