/*
 * Settings screen for an attitude hold. Default-on, mode and body forward are copied into fields
 * at construction and stepped by cycle buttons, the two gains are edit boxes, and payload sends
 * everything with the enums as their control indices.
 */
package ace.flight.neoforge.client;

import ace.flight.block.AttitudeHoldBlockEntity;
import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;
import ace.flight.network.SetAttitudeHoldConfigPayload;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The attitude hold's settings: on by default, mode, body forward (fixed while a forward indicator sets it), gains. */
public class AttitudeHoldScreen extends FlightDeviceScreen {
    private final AttitudeHoldBlockEntity hold;
    private boolean defaultEnabled;
    /**
     * Stepped by index, not by ordinal, through controlIndex and fromControlIndex.
     */
    private AttitudeHoldMode mode;
    private BodyForwardFacing bodyForwardFacing;
    private EditBox kp;
    private EditBox kd;

    public AttitudeHoldScreen(AttitudeHoldBlockEntity hold) {
        super(hold, "attitude_hold", 136);
        this.hold = hold;
        this.defaultEnabled = hold.defaultEnabled;
        this.mode = hold.mode;
        this.bodyForwardFacing = hold.bodyForwardFacing;
    }

    @Override
    protected void addControls() {
        cycle(10, 32, 145, () -> onOff("default", defaultEnabled), () -> defaultEnabled = !defaultEnabled);
        // The modulo wraps the index round: with three modes, index 2 steps to (2 + 1) % 3 = 0.
        cycle(165, 32, 145, () -> choice("mode", mode.serializedName()),
                () -> mode = AttitudeHoldMode.fromControlIndex(
                        (mode.controlIndex() + 1) % AttitudeHoldMode.values().length));
        // The button is greyed out while the forward direction is locked, so bodyForwardFacing
        // keeps the value it was copied with and is sent back unchanged.
        cycle(10, 56, 300, () -> choice("forward", bodyForwardFacing.serializedName()),
                () -> bodyForwardFacing = BodyForwardFacing.fromControlIndex(
                        (bodyForwardFacing.controlIndex() + 1) % BodyForwardFacing.values().length))
                .active = !hold.isForwardDirectionLocked();
        kp = labelledNumber("kp", hold.kp, 10, 82);
        kd = labelledNumber("kd", hold.kd, 165, 82);
    }

    @Override
    protected CustomPacketPayload payload() {
        // Both enums are sent as their control indices, the same numbers the buttons step through.
        return new SetAttitudeHoldConfigPayload(pos, value(kp), value(kd), mode.controlIndex(),
                bodyForwardFacing.controlIndex(), defaultEnabled);
    }
}
