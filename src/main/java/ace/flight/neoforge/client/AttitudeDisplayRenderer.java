/*
 * Draws the attitude display as flat coloured quads: a small aircraft model in the block's own
 * frame, then an optional ground plane and three axis bars after the pose is turned back by the
 * display's attitude. render pushes one pose, writes every quad into the single HUD_PROJECTOR
 * buffer through quad, and pops the pose at the end. getRenderBoundingBox widens the block's box
 * by the largest height and scaled plane offset the settings allow, so the raised drawing is not
 * culled while the block itself is out of view.
 */
package ace.flight.neoforge.client;

import ace.flight.block.AttitudeDisplayBlockEntity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Draws an attitude display's model displayHeight above the block's centre at displayScale (1 is a model a block
 * across). It draws in the block's frame, which is its body's and which the body's attitude turns in the world, so the
 * model of the body (wings across x, fuselage along z, fin up at the tail) stands as drawn, while the ground plane
 * (groundPlaneHeight below the model's centre, in model units) and the world's axes (east red, up green, south blue)
 * are turned back by the synced attitude, so that they stay level and fixed in the world.
 */
public class AttitudeDisplayRenderer implements BlockEntityRenderer<AttitudeDisplayBlockEntity> {
    /**
     * Packed colours handed unchanged to setColor; AXIS_COLORS is indexed 0, 1, 2 for the x, y and
     * z bars.
     */
    static final int MODEL_COLOR = 0xE0E0E0E0;
    static final int GROUND_COLOR = 0x80705030;
    static final int[] AXIS_COLORS = {0xE0FF4040, 0xE040FF40, 0xE04040FF};
    /**
     * Sizes in model units, so the pose's scale multiplies them: at scale 2 the ground plane is
     * 2.4 blocks across.
     */
    private static final float GROUND_HALF_SIZE = 0.6F;
    private static final float AXIS_LENGTH = 0.5F;
    /**
     * Half the axis bars' width, so each bar is 0.02 units wide.
     */
    private static final float HALF_LINE = 0.01F;

    public AttitudeDisplayRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public AABB getRenderBoundingBox(AttitudeDisplayBlockEntity display) {
        // The model can stand as high as the settings go, its ground plane as far off again, each scaled.
        return new AABB(display.getBlockPos()).inflate(AttitudeDisplayBlockEntity.MAX_DISPLAY_HEIGHT
                + AttitudeDisplayBlockEntity.MAX_DISPLAY_SCALE
                * (AttitudeDisplayBlockEntity.MAX_GROUND_PLANE_OFFSET + 1.0D));
    }

    @Override
    public void render(AttitudeDisplayBlockEntity display, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // The height is applied before the scale, so it is measured in blocks and is not
        // multiplied by displayScale; everything drawn later is in scaled model units.
        float scale = (float) display.displayScale;
        poseStack.pushPose();
        poseStack.translate(0.5, 0.5 + display.displayHeight, 0.5);
        poseStack.scale(scale, scale, scale);
        // The model, plane and axes all go into this one buffer, fetched once for the whole draw.
        VertexConsumer buffer = bufferSource.getBuffer(FlightRenderTypes.HUD_PROJECTOR);
        Matrix4f pose = poseStack.last().pose();
        // Wings: a flat quad at y 0, 0.8 across x and 0.16 deep along z.
        quad(buffer, pose, MODEL_COLOR, -0.4F, 0, -0.08F, 0.4F, 0, -0.08F, 0.4F, 0, 0.08F, -0.4F, 0, 0.08F);
        // Fuselage: a flat quad 0.12 wide across x and 0.8 long along z.
        quad(buffer, pose, MODEL_COLOR, -0.06F, 0, -0.4F, 0.06F, 0, -0.4F, 0.06F, 0, 0.4F, -0.06F, 0, 0.4F);
        // Fin: a vertical quad in the x = 0 plane, rising 0.15 over z 0.25 to 0.4, so the tail is
        // the +z end.
        quad(buffer, pose, MODEL_COLOR, 0, 0, 0.25F, 0, 0.15F, 0.3F, 0, 0.15F, 0.4F, 0, 0, 0.4F);

        // For a unit quaternion the conjugate is the inverse, so this undoes the body's turn and
        // what follows is drawn along the world's axes while the model above stays in the body's
        // frame.
        poseStack.mulPose(new Quaternionf(display.attitude().conjugate()));
        // Read the matrix again so the plane and axes use the turned pose.
        pose = poseStack.last().pose();
        if (display.showGroundPlane) {
            // The offset is in model units because the scale is already applied: a value of -1 at
            // scale 2 puts the plane 2 blocks from the model's centre.
            float y = (float) display.groundPlaneHeight;
            float h = GROUND_HALF_SIZE;
            quad(buffer, pose, GROUND_COLOR, -h, y, -h, h, y, -h, h, y, h, -h, y, h);
        }
        if (display.showAxes) {
            float l = AXIS_LENGTH;
            float w = HALF_LINE;
            // Each axis is a thin flat strip from the origin out to AXIS_LENGTH; the x and y
            // strips lie in the xy plane and the z strip in the yz plane, so a strip seen edge-on
            // shows almost nothing.
            quad(buffer, pose, AXIS_COLORS[0], 0, -w, 0, l, -w, 0, l, w, 0, 0, w, 0);
            quad(buffer, pose, AXIS_COLORS[1], -w, 0, 0, w, 0, 0, w, l, 0, -w, l, 0);
            quad(buffer, pose, AXIS_COLORS[2], 0, -w, 0, 0, -w, l, 0, w, l, 0, w, 0);
        }
        poseStack.popPose();
    }

    /**
     * Writes four vertices with the given colour, each position moved by pose; the corners must be
     * passed in order round the quad's edge.
     */
    private static void quad(VertexConsumer buffer, Matrix4f pose, int color, float x0, float y0, float z0, float x1,
            float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3) {
        buffer.addVertex(pose, x0, y0, z0).setColor(color);
        buffer.addVertex(pose, x1, y1, z1).setColor(color);
        buffer.addVertex(pose, x2, y2, z2).setColor(color);
        buffer.addVertex(pose, x3, y3, z3).setColor(color);
    }
}
