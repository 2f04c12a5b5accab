/*
 * Settings screen for a distance coupler. The default-on, mode and inverted-range choices are
 * copied into fields at construction and flipped by cycle buttons, the gains and the lower and
 * upper distances are edit boxes filled with the current values, and payload sends them all with
 * the mode as its ordinal.
 */
package ace.flight.neoforge.client;

import ace.flight.block.DistanceCouplerBlockEntity;
import ace.flight.network.SetDistanceCouplerConfigPayload;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The distance coupler's settings: on by default, ground or ceiling, inverted range, gains and the distance range. */
public class DistanceCouplerScreen extends FlightDeviceScreen {
    private final DistanceCouplerBlockEntity coupler;
    private boolean defaultEnabled;
    private DistanceCouplerBlockEntity.DistanceMode distanceMode;
    private boolean invertedRange;
    private EditBox kp;
    private EditBox kd;
    private EditBox lowerDistance;
    private EditBox upperDistance;

    public DistanceCouplerScreen(DistanceCouplerBlockEntity coupler) {
        super(coupler, "distance_coupler", 158);
        this.coupler = coupler;
        this.defaultEnabled = coupler.defaultEnabled;
        this.distanceMode = coupler.distanceMode;
        this.invertedRange = coupler.invertedRange;
    }

    @Override
    protected void addControls() {
        cycle(10, 32, 145, () -> onOff("default", defaultEnabled), () -> defaultEnabled = !defaultEnabled);
        // The label uses the constant's name() as it stands, and the step wraps by ordinal: with
        // two modes, ordinal 1 steps to (1 + 1) % 2 = 0.
        cycle(165, 32, 145, () -> choice("distance_mode", distanceMode.name()),
                () -> distanceMode = DistanceCouplerBlockEntity.DistanceMode.byId(
                        (distanceMode.ordinal() + 1) % DistanceCouplerBlockEntity.DistanceMode.values().length));
        cycle(10, 56, 145, () -> onOff("inverted_range", invertedRange), () -> invertedRange = !invertedRange);
        kp = labelledNumber("kp", coupler.kp, 10, 82);
        kd = labelledNumber("kd", coupler.kd, 165, 82);
        // The two limits are sent exactly as typed; nothing here checks that the lower one is
        // below the upper one.
        lowerDistance = labelledNumber("lower_distance", coupler.lowerDistance, 10, 106);
        upperDistance = labelledNumber("upper_distance", coupler.upperDistance, 165, 106);
    }

    @Override
    protected CustomPacketPayload payload() {
        // The payload puts defaultEnabled first and the mode last as an ordinal, so it must match
        // the order the payload's constructor expects.
        return new SetDistanceCouplerConfigPayload(pos, defaultEnabled, value(kp), value(kd), value(lowerDistance),
                value(upperDistance), invertedRange, distanceMode.ordinal());
    }
}
