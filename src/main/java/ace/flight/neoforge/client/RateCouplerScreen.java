/*
 * Edits a velocity coupler or an angular velocity coupler, the same screen for both, with the kind
 * picked by whether the block entity is a VelocityCouplerBlockEntity. The default-enabled switch
 * and a table of rate fields are built in addControls; payload reads them back into twelve values
 * and wraps them in the matching payload type.
 */
package ace.flight.neoforge.client;

import ace.flight.block.RateCouplerBlockEntity;
import ace.flight.block.VelocityCouplerBlockEntity;
import ace.flight.network.SetAngularVelocityCouplerConfigPayload;
import ace.flight.network.SetVelocityCouplerConfigPayload;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A velocity or angular velocity coupler's settings: on by default, and per body axis the gains and the most rate
 * each way.
 */
public class RateCouplerScreen extends FlightDeviceScreen {
    private final RateCouplerBlockEntity coupler;
    private boolean defaultEnabled;
    private EditBox[][] table;

    public RateCouplerScreen(RateCouplerBlockEntity coupler) {
        // The kind also picks the screen's name for its title and keys; 170 is passed to
        // FlightDeviceScreen as is.
        super(coupler, coupler instanceof VelocityCouplerBlockEntity ? "velocity_coupler" : "angular_velocity_coupler",
                170);
        this.coupler = coupler;
        // A local copy flipped by the cycle button; it reaches the block only through payload.
        this.defaultEnabled = coupler.defaultEnabled;
    }

    @Override
    protected void addControls() {
        cycle(10, 32, 145, () -> onOff("default", defaultEnabled), () -> defaultEnabled = !defaultEnabled);
        // Rows 0 and 1 hold the two gains per axis, rows 2 and 3 the limit in each direction;
        // columns are x, y and z.
        table = rateTable(coupler, 60);
    }

    /** In the payloads' order: kp and kd about x, y and z, then the most each way about x, y and z. */
    @Override
    protected CustomPacketPayload payload() {
        double[] v = new double[12];
        for (int axis = 0; axis < 3; axis++) {
            v[axis] = value(table[0][axis]);
            v[3 + axis] = value(table[1][axis]);
            // The limits are interleaved per axis: for y (axis 1) the two land in v[8] and v[9].
            v[6 + 2 * axis] = value(table[2][axis]);
            v[7 + 2 * axis] = value(table[3][axis]);
        }
        return coupler instanceof VelocityCouplerBlockEntity
                ? new SetVelocityCouplerConfigPayload(pos, defaultEnabled, v[0], v[1], v[2], v[3], v[4], v[5], v[6],
                        v[7], v[8], v[9], v[10], v[11])
                : new SetAngularVelocityCouplerConfigPayload(pos, defaultEnabled, v[0], v[1], v[2], v[3], v[4], v[5],
                        v[6], v[7], v[8], v[9], v[10], v[11]);
    }
}
