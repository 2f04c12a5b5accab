package ace.flight.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.compat.CreativeFlapController;
import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;
import ace.flight.physics.FccAirframeMode;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

class FccPayloadCodecTest {
    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, ?> codec, T payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        ((StreamCodec<RegistryFriendlyByteBuf, T>) codec).encode(buf, payload);
        T decoded = ((StreamCodec<RegistryFriendlyByteBuf, T>) codec).decode(buf);
        assertFalse(buf.isReadable(), () -> payload + " left bytes unread");
        return decoded;
    }

    @Test
    void everyFlightComputerPayloadSurvivesTheWireFieldForField() {
        BlockPos pos = new BlockPos(-12, 70, 300);
        SetCreativeFlightControlComputerConfigPayload creative = new SetCreativeFlightControlComputerConfigPayload(
                pos, new CreativeFlightControlComputerBlockEntity.FixedWingConfig(40, 25, 120, 300, 4, -2, 12, 80, 35,
                        FccAirframeMode.FIXED_WING),
                true, false, AttitudeHoldMode.HOLD, BodyForwardFacing.fromControlIndex(2), 1.5, 0.25,
                true, 3, false, 2.0, 0.5, 96.0, true, 1, 2, 3, 4, 5, 6, 7, -8, 9, -10, 11, -12,
                false, 13, 14, 15, 16, 17, 18, 19, -20, 21, -22, 23, -24, true, true, 340.5, 0.75);
        List<Object[]> cases = List.of(
                new Object[] {SetFlightComputerModePayload.STREAM_CODEC,
                        new SetFlightComputerModePayload(pos, 2, 4, true, false, true, true, false, true, 343.0, 1.25)},
                new Object[] {SetFccSolverIterationsPayload.STREAM_CODEC, new SetFccSolverIterationsPayload(pos, 12)},
                new Object[] {SetFccAllocationPriorityPayload.STREAM_CODEC,
                        new SetFccAllocationPriorityPayload(pos, 1)},
                new Object[] {SetFccFlightHeightPayload.STREAM_CODEC, new SetFccFlightHeightPayload(pos, true, 60)},
                new Object[] {SetFccCruiseHeightPayload.STREAM_CODEC, new SetFccCruiseHeightPayload(pos, 180)},
                new Object[] {RequestFccFixedWingPagePayload.STREAM_CODEC,
                        new RequestFccFixedWingPagePayload(7, pos, true)},
                new Object[] {SetFccAxialDemandPayload.STREAM_CODEC, new SetFccAxialDemandPayload(7, pos, true, -35)},
                new Object[] {SetFccApproachDistancePayload.STREAM_CODEC, new SetFccApproachDistancePayload(pos, 450)},
                new Object[] {SetFccGlideAnglePayload.STREAM_CODEC, new SetFccGlideAnglePayload(pos, 5)},
                new Object[] {SetFccLandingPitchPayload.STREAM_CODEC, new SetFccLandingPitchPayload(pos, -3)},
                new Object[] {SetFccClimbAnglePayload.STREAM_CODEC, new SetFccClimbAnglePayload(pos, 60)},
                new Object[] {SetFccAirframeModePayload.STREAM_CODEC, new SetFccAirframeModePayload(pos, 1)},
                new Object[] {SetFccMotionDebugPayload.STREAM_CODEC, new SetFccMotionDebugPayload(true)},
                new Object[] {SetGyroscopicPropellerConfigPayload.STREAM_CODEC,
                        new SetGyroscopicPropellerConfigPayload(pos, true)},
                new Object[] {SetCreativeFlapConfigPayload.STREAM_CODEC,
                        new SetCreativeFlapConfigPayload(pos, new CreativeFlapController.Config(false))},
                new Object[] {SetCreativeFlightControlComputerConfigPayload.STREAM_CODEC, creative},
                new Object[] {SonicBoomCloudPayload.STREAM_CODEC,
                        new SonicBoomCloudPayload(1.5, 90.25, -4.0, 350.0F, -2.5F, 0.0F, 0.8F)});
        for (Object[] entry : cases) {
            assertEquals(entry[1], roundTrip((StreamCodec<RegistryFriendlyByteBuf, ?>) entry[0], entry[1]));
        }
    }
}
