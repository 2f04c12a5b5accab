package ace.flight.neoforge.client;

import ace.flight.block.VelocityCouplerBlockEntity;
import ace.flight.network.SetVelocityCouplerConfigPayload;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The velocity coupler's settings: on by default, and per body axis the gains and the most velocity each way. */
public class VelocityCouplerScreen extends FlightDeviceScreen {
    private final VelocityCouplerBlockEntity coupler;
    private boolean defaultEnabled;
    private EditBox[][] table;

    public VelocityCouplerScreen(VelocityCouplerBlockEntity coupler) {
        super(coupler, "velocity_coupler", 170);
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
        return new SetVelocityCouplerConfigPayload(pos, defaultEnabled,
                value(table[0][0]), value(table[0][1]), value(table[0][2]),
                value(table[1][0]), value(table[1][1]), value(table[1][2]),
                value(table[2][0]), value(table[3][0]), value(table[2][1]),
                value(table[3][1]), value(table[2][2]), value(table[3][2]));
    }
}
