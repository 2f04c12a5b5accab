// Stand-in for the host's class dev.engine_room.flywheel.lib.instance.TransformedInstance (Flywheel): an instance with
// a pose and a colour.
package dev.engine_room.flywheel.lib.instance;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;

public class TransformedInstance extends AbstractInstance {
    private final Matrix4f pose = new Matrix4f();
    private int color = -1;

    public TransformedInstance setTransform(PoseStack poseStack) {
        pose.set(poseStack.last().pose());
        return this;
    }

    public TransformedInstance color(int red, int green, int blue) {
        color = 0xFF000000 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
        return this;
    }

    @Override
    public TransformedInstance light(int packedLight) {
        super.light(packedLight);
        return this;
    }
}
