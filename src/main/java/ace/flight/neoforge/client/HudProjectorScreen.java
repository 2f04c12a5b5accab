/*
 * Edits one HUD projector's settings in a 134-high device panel. The constructor copies the
 * projector's forward facing, so cycling changes only the screen's copy. The three number fields
 * start from the projector's current values. payload sends their values with the facing's control
 * index for the projector's position.
 */
package ace.flight.neoforge.client;

import ace.flight.block.HudProjectorBlockEntity;
import ace.flight.control.BodyForwardFacing;
import ace.flight.network.SetHudProjectorConfigPayload;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The HUD projector's settings: body forward, the panel's height above and depth ahead of the block, its scale. */
public class HudProjectorScreen extends FlightDeviceScreen {
    private final HudProjectorBlockEntity projector;
    private BodyForwardFacing bodyForwardFacing;
    private EditBox projectionHeight;
    private EditBox projectionDepth;
    private EditBox hudScale;

    public HudProjectorScreen(HudProjectorBlockEntity projector) {
        super(projector, "hud_projector", 134);
        this.projector = projector;
        this.bodyForwardFacing = projector.bodyForwardFacing;
    }

    @Override
    protected void addControls() {
        // Each press moves to the next control index, wrapping to 0 after the last facing. The
        // label is the facing's serialized name under the forward key.
        cycle(10, 32, 145, () -> choice("forward", bodyForwardFacing.serializedName()),
                () -> bodyForwardFacing = BodyForwardFacing.fromControlIndex(
                        (bodyForwardFacing.controlIndex() + 1) % BodyForwardFacing.values().length));
        // Height and depth share the row at 58, and scale sits below at 82. None of these fields
        // gets a rule, so any parsed number lets Apply through.
        projectionHeight = labelledNumber("projection_height", projector.projectionHeight, 10, 58);
        projectionDepth = labelledNumber("projection_depth", projector.projectionDepth, 165, 58);
        hudScale = labelledNumber("hud_scale", projector.hudScale, 10, 82);
    }

    @Override
    protected CustomPacketPayload payload() {
        return new SetHudProjectorConfigPayload(pos, value(projectionHeight), value(projectionDepth), value(hudScale),
                bodyForwardFacing.controlIndex());
    }
}
