/*
 * Settings screen of an altitude hold block entity. The three toggles are copied from the block
 * entity when the screen is built and change only in these local fields. The gains and altitudes
 * sit in number fields built by FlightDeviceScreen. Everything goes to the server in one
 * SetAltitudeHoldGainsPayload.
 */
package ace.flight.neoforge.client;

import ace.flight.block.AltitudeHoldBlockEntity;
import ace.flight.network.SetAltitudeHoldGainsPayload;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The altitude hold's settings: on by default, mode, whether a preset altitude is set, gains, altitude, delay, step.
 */
public class AltitudeHoldScreen extends FlightDeviceScreen {
    private final AltitudeHoldBlockEntity hold;
    private boolean defaultEnabled;
    private AltitudeHoldBlockEntity.Mode mode;
    private boolean hasSetAltitude;
    private EditBox kp;
    private EditBox kd;
    private EditBox presetAltitude;
    private EditBox captureDelay;
    private EditBox altitudeStep;

    public AltitudeHoldScreen(AltitudeHoldBlockEntity hold) {
        super(hold, "altitude_hold", 182);
        this.hold = hold;
        // Local copies mean that toggling changes nothing on the block entity until the payload is
        // handled.
        this.defaultEnabled = hold.defaultEnabled;
        this.mode = hold.mode;
        this.hasSetAltitude = hold.hasSetAltitude;
    }

    @Override
    protected void addControls() {
        cycle(10, 32, 145, () -> onOff("default", defaultEnabled), () -> defaultEnabled = !defaultEnabled);
        // The next ordinal wraps to 0 after the last one; with three modes, for example, ordinal 2
        // goes to 0.
        cycle(165, 32, 145, () -> choice("mode", mode.name()),
                () -> mode = AltitudeHoldBlockEntity.Mode.byId(
                        (mode.ordinal() + 1) % AltitudeHoldBlockEntity.Mode.values().length));
        cycle(10, 56, 145, () -> onOff("has_set_altitude", hasSetAltitude), () -> hasSetAltitude = !hasSetAltitude);
        // The controls form two columns at x 10 and 165, with rows 24 apart from y 82 onwards.
        kp = labelledNumber("kp", hold.kp, 10, 82);
        kd = labelledNumber("kd", hold.kd, 165, 82);
        presetAltitude = labelledNumber("preset_altitude", hold.presetAltitude, 10, 106);
        // As the handler takes them: a capture delay and an altitude step of at least zero.
        captureDelay = rule(labelledNumber("capture_delay", hold.holdCurrentCaptureDelaySeconds, 165, 106),
                delay -> delay >= 0.0);
        altitudeStep = rule(labelledNumber("altitude_step", hold.presetAltitudeStep, 10, 130), step -> step >= 0.0);
    }

    @Override
    protected CustomPacketPayload payload() {
        // The argument order must match the payload's constructor. The mode travels as its
        // ordinal, so reordering the Mode constants changes what stored or sent values mean.
        return new SetAltitudeHoldGainsPayload(pos, defaultEnabled, value(kp), value(kd), mode.ordinal(),
                hasSetAltitude,
                value(presetAltitude), value(captureDelay), value(altitudeStep));
    }
}
