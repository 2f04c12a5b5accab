/*
 * Defines three render types for flat, colored, two-sided quads: position-plus-color vertices in
 * quad mode, the vanilla lightning shader, translucent blending, less-or-equal depth testing and
 * no face culling. The class extends RenderType only to reach its protected create factory and
 * state constants, so the private constructor and its placeholder arguments are not used to draw
 * anything. The path and HUD types write color but not depth, so they blend without hiding later
 * translucent geometry.
 */
package ace.flight.neoforge.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

public final class FlightRenderTypes extends RenderType {

    private FlightRenderTypes() {
        super("create_flight_control_dummy", DefaultVertexFormat.POSITION, VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {});
    }

    /**
     * Uses a 2048-byte buffer, like the HUD type, against 256 for the flame.
     */
    public static final RenderType NAVIGATION_PATH = create(
        "create_flight_control_navigation_path",
        DefaultVertexFormat.POSITION_COLOR,
        VertexFormat.Mode.QUADS,
        2048,
        false,
        false,
        CompositeState.builder()
            .setShaderState(RENDERTYPE_LIGHTNING_SHADER)
            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
            .setWriteMaskState(COLOR_WRITE)
            .setDepthTestState(LEQUAL_DEPTH_TEST)
            .setCullState(NO_CULL)
            .createCompositeState(false)
    );

    /**
     * Unlike the other two types, this one writes depth as well as color, so flame quads occlude
     * whatever is drawn after them.
     */
    public static final RenderType CONE_FLAME = create(
        "create_flight_control_cone_flame",
        DefaultVertexFormat.POSITION_COLOR,
        VertexFormat.Mode.QUADS,
        256,
        false,
        false,
        CompositeState.builder()
            .setShaderState(RENDERTYPE_LIGHTNING_SHADER)
            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
            .setWriteMaskState(COLOR_DEPTH_WRITE)
            .setDepthTestState(LEQUAL_DEPTH_TEST)
            .setCullState(NO_CULL)
            .createCompositeState(false)
    );

    public static final RenderType HUD_PROJECTOR = create(
        "create_flight_control_hud_projector",
        DefaultVertexFormat.POSITION_COLOR,
        VertexFormat.Mode.QUADS,
        2048,
        false,
        false,
        CompositeState.builder()
            .setShaderState(RENDERTYPE_LIGHTNING_SHADER)
            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
            .setWriteMaskState(COLOR_WRITE)
            .setDepthTestState(LEQUAL_DEPTH_TEST)
            .setCullState(NO_CULL)
            .createCompositeState(false)
    );
}
