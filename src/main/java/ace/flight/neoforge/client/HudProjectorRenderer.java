/*
 * Each frame moves the pose to the panel's spot, turns it to face along the body's forward, and
 * scales it. It then emits flat quads in the HUD render type: one for the horizon bar and four for
 * every lit segment of each figure. All geometry comes from the projector's settings and readout
 * at that moment. figures turns number strings into segment quads using the digit masks and the
 * segment boxes.
 */
package ace.flight.neoforge.client;

import ace.flight.block.HudProjectorBlockEntity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;

/**
 * Draws a HUD projector's readout on a panel projectionHeight above the block's centre and projectionDepth ahead of it
 * along the body's forward, facing back along the forward, at hudScale (1 is a panel a block wide): the horizon line
 * turned by the roll and moved down by the pitch, the heading above it, the speed on the left, the altitude and under
 * it the vertical speed on the right, in seven-segment figures. It draws in the block's frame, which is its body's, so
 * the panel goes where the body goes.
 */
public class HudProjectorRenderer implements BlockEntityRenderer<HudProjectorBlockEntity> {
    private static final int COLOR = 0xC040FF60;
    private static final float HALF_WIDTH = 0.5F;
    private static final float LINE = 0.01F;
    private static final float HORIZON_HALF_LENGTH = 0.25F;
    /** Panel units per degree of pitch, and the farthest the horizon moves. */
    private static final float PITCH_SCALE = 0.005F;
    private static final float MAX_HORIZON_SHIFT = 0.25F;
    private static final float DIGIT_WIDTH = 0.05F;
    private static final float DIGIT_HEIGHT = 0.09F;
    /**
     * Figures advance 0.07 per character, leaving 0.02 between cells 0.05 wide.
     */
    private static final float DIGIT_STEP = 0.07F;
    /** Segments a (top) to f clockwise, then g (middle), as bits of each digit 0 to 9; a minus is g alone. */
    private static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    private static final int MINUS = 0x40;
    /** Each segment's box in a digit's cell: min x, min y, max x, max y. */
    private static final float[][] SEGMENTS = {
            {0, DIGIT_HEIGHT - LINE, DIGIT_WIDTH, DIGIT_HEIGHT},
            {DIGIT_WIDTH - LINE, DIGIT_HEIGHT / 2, DIGIT_WIDTH, DIGIT_HEIGHT},
            {DIGIT_WIDTH - LINE, 0, DIGIT_WIDTH, DIGIT_HEIGHT / 2},
            {0, 0, DIGIT_WIDTH, LINE},
            {0, 0, LINE, DIGIT_HEIGHT / 2},
            {0, DIGIT_HEIGHT / 2, LINE, DIGIT_HEIGHT},
            {0, (DIGIT_HEIGHT - LINE) / 2, DIGIT_WIDTH, (DIGIT_HEIGHT + LINE) / 2}};

    /**
     * The context is unused; the renderer keeps no state.
     */
    public HudProjectorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public AABB getRenderBoundingBox(HudProjectorBlockEntity projector) {
        // The panel can stand as far ahead or up as the settings go, and reaches half its widest to each side.
        return new AABB(projector.getBlockPos()).inflate(HudProjectorBlockEntity.MAX_PROJECTION_DEPTH
                + HudProjectorBlockEntity.MAX_HUD_SCALE * HALF_WIDTH);
    }

    @Override
    public void render(HudProjectorBlockEntity projector, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Vector3d forward = projector.bodyForward();
        float scale = (float) projector.hudScale;
        poseStack.pushPose();
        // The panel sits projectionHeight above the block's centre and projectionDepth ahead along
        // the forward's x and z only. The forward's y does not move it.
        poseStack.translate(0.5 + forward.x * projector.projectionDepth, 0.5 + projector.projectionHeight,
                0.5 + forward.z * projector.projectionDepth);
        // The panel's x runs to the right of a pilot looking along the forward, its y up.
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.atan2(-forward.x, -forward.z)));
        // Scaling after the turn makes each panel unit hudScale blocks, so the half width of 0.5
        // gives a panel hudScale wide.
        poseStack.scale(scale, scale, scale);
        Matrix4f pose = poseStack.last().pose();
        VertexConsumer buffer = bufferSource.getBuffer(FlightRenderTypes.HUD_PROJECTOR);
        HudProjectorBlockEntity.Readout readout = projector.readout();

        // The horizon turns against the roll about the panel's centre and drops as the nose rises.
        float shift = Math.max(-MAX_HORIZON_SHIFT, Math.min(MAX_HORIZON_SHIFT,
                (float) -readout.pitchDegrees() * PITCH_SCALE));
        float turn = (float) Math.toRadians(-readout.rollDegrees());
        float cos = (float) Math.cos(turn);
        float sin = (float) Math.sin(turn);
        // These are the bar's corners in order around it, before the turn.
        float[][] corners = {{-HORIZON_HALF_LENGTH, -LINE / 2}, {HORIZON_HALF_LENGTH, -LINE / 2},
                {HORIZON_HALF_LENGTH, LINE / 2}, {-HORIZON_HALF_LENGTH, LINE / 2}};
        for (float[] corner : corners) {
            // The shift is added before rotating, so the bar moves along the panel's turned
            // vertical rather than straight down.
            float y = shift + corner[1];
            buffer.addVertex(pose, corner[0] * cos - y * sin, corner[0] * sin + y * cos, 0.0F).setColor(COLOR);
        }

        // The heading is rounded and shown as three digits: 7.2 gives 007, and 359.6 rounds to 360
        // and shows 000.
        String heading = String.format("%03d", Math.round(readout.headingDegrees()) % 360);
        // Centred 0.2 up: three figures take 0.21, so the first starts at -0.105.
        figures(buffer, pose, heading, -heading.length() * DIGIT_STEP / 2, 0.2F);
        // The speed starts at the left edge. The altitude and climb figures end at the right edge,
        // with their starts set back by their lengths; four altitude figures start at 0.5 - 0.28 =
        // 0.22.
        figures(buffer, pose, Long.toString(Math.round(readout.speed())), -HALF_WIDTH, -DIGIT_HEIGHT / 2);
        String altitude = Long.toString(Math.round(readout.altitude()));
        figures(buffer, pose, altitude, HALF_WIDTH - altitude.length() * DIGIT_STEP, -DIGIT_HEIGHT / 2);
        String climb = Long.toString(Math.round(readout.verticalSpeed()));
        figures(buffer, pose, climb, HALF_WIDTH - climb.length() * DIGIT_STEP, -0.2F);
        poseStack.popPose();
    }

    /** Digits and minus signs, left to right from (x, y), their cells' bottom left corners. */
    private static void figures(VertexConsumer buffer, Matrix4f pose, String text, float x, float y) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only digits and minus signs arrive here, since the strings come from String.format
            // and Long.toString. A digit's offset from '0' picks its mask.
            int segments = c == '-' ? MINUS : DIGITS[c - '0'];
            float left = x + i * DIGIT_STEP;
            for (int s = 0; s < SEGMENTS.length; s++) {
                // Bit s of the mask lights segment s, drawn as a quad through the four corners of
                // its box.
                if ((segments >> s & 1) != 0) {
                    float[] box = SEGMENTS[s];
                    buffer.addVertex(pose, left + box[0], y + box[1], 0.0F).setColor(COLOR);
                    buffer.addVertex(pose, left + box[2], y + box[1], 0.0F).setColor(COLOR);
                    buffer.addVertex(pose, left + box[2], y + box[3], 0.0F).setColor(COLOR);
                    buffer.addVertex(pose, left + box[0], y + box[3], 0.0F).setColor(COLOR);
                }
            }
        }
    }
}
