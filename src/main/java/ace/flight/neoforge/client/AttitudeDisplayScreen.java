/*
 * Settings screen for an attitude display, built on FlightDeviceScreen. The two on/off choices are
 * copied from the block entity into fields when the screen is made and flipped by cycle buttons,
 * the three numbers are edit boxes filled with the current values, and payload packs all five into
 * one config payload for the block's position.
 */
package ace.flight.neoforge.client;

import ace.flight.block.AttitudeDisplayBlockEntity;
import ace.flight.network.SetAttitudeDisplayConfigPayload;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The attitude display's settings: ground plane and axes shown or not, the model's height and scale, the plane's
 * height.
 */
public class AttitudeDisplayScreen extends FlightDeviceScreen {
    private final AttitudeDisplayBlockEntity display;
    /**
     * Local copies that the buttons flip; the block entity is not touched, and the choices only
     * leave the screen through payload.
     */
    private boolean showGroundPlane;
    private boolean showAxes;
    private EditBox displayHeight;
    private EditBox displayScale;
    private EditBox groundPlaneHeight;

    public AttitudeDisplayScreen(AttitudeDisplayBlockEntity display) {
        super(display, "attitude_display", 134);
        this.display = display;
        this.showGroundPlane = display.showGroundPlane;
        this.showAxes = display.showAxes;
    }

    @Override
    protected void addControls() {
        // Each cycle takes a label supplier, read again for the button's text, and an action that
        // flips the local flag.
        cycle(10, 32, 145, () -> onOff("show_ground_plane", showGroundPlane), () -> showGroundPlane = !showGroundPlane);
        cycle(165, 32, 145, () -> onOff("show_axes", showAxes), () -> showAxes = !showAxes);
        // The boxes start from the block entity's current values and are read back by value when
        // the payload is built.
        displayHeight = labelledNumber("display_height", display.displayHeight, 10, 58);
        displayScale = labelledNumber("display_scale", display.displayScale, 165, 58);
        groundPlaneHeight = labelledNumber("ground_plane_height", display.groundPlaneHeight, 10, 82);
    }

    @Override
    protected CustomPacketPayload payload() {
        // The payload's order is height, scale, plane height, then the two flags, which is not the
        // order the controls are laid out on screen.
        return new SetAttitudeDisplayConfigPayload(pos, value(displayHeight), value(displayScale),
                value(groundPlaneHeight),
                showGroundPlane, showAxes);
    }
}
