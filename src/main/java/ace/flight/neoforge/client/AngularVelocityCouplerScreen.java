package ace.flight.neoforge.client;

import ace.flight.block.AngularVelocityCouplerBlockEntity;
import ace.flight.network.SetAngularVelocityCouplerConfigPayload;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The angular velocity coupler's settings: on by default, and per body axis the gains and the most rate each way. */
public class AngularVelocityCouplerScreen extends FlightDeviceScreen {
    private final AngularVelocityCouplerBlockEntity coupler;
    private boolean defaultEnabled;
    private EditBox[][] table;

    public AngularVelocityCouplerScreen(AngularVelocityCouplerBlockEntity coupler) {
        super(coupler, "angular_velocity_coupler", 170);
        this.coupler = coupler;
        this.defaultEnabled = coupler.defaultEnabled;
    }

    @Override
    protected void addControls() {
        cycle(10, 32, 145, () -> onOff("default", defaultEnabled), () -> defaultEnabled = !defaultEnabled);
        table = rateTable(coupler, 60);
    }

    @Override
    protected CustomPacketPayload payload() {
        return new SetAngularVelocityCouplerConfigPayload(pos, defaultEnabled,
                value(table[0][0]), value(table[0][1]), value(table[0][2]),
                value(table[1][0]), value(table[1][1]), value(table[1][2]),
                value(table[2][0]), value(table[3][0]), value(table[2][1]),
                value(table[3][1]), value(table[2][2]), value(table[3][2]));
    }
}
