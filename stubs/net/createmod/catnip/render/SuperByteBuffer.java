// Stand-in for the host's class net.createmod.catnip.render.SuperByteBuffer (Catnip): a model buffer with a transform
// and light. The stand-in holds no model quads, so rendering writes nothing.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class SuperByteBuffer {
    private final Matrix4f transform = new Matrix4f();
    private int light;

    public SuperByteBuffer translate(float x, float y, float z) {
        transform.translate(x, y, z);
        return this;
    }

    public SuperByteBuffer rotate(Quaternionf rotation) {
        transform.rotate(rotation);
        return this;
    }

    public SuperByteBuffer light(int packedLight) {
        light = packedLight;
        return this;
    }

    /**
     * Leaves the transform and light in place, where Catnip's buffer resets them after rendering.
     */
    public void renderInto(PoseStack poseStack, VertexConsumer consumer) {
    }
}
