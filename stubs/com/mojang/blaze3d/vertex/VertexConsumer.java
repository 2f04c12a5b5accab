// Stand-in for the host's interface com.mojang.blaze3d.vertex.VertexConsumer (Mojang): receives vertices one
// element at a time; the combined forms are built on the element calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    /** ARGB. */
    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f position = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(position.x, position.y, position.z);
    }

    /** A whole block vertex; overlay and light are packed as two 16-bit halves. */
    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
            float normalX, float normalY, float normalZ) {
        addVertex(x, y, z);
        setColor(color);
        setUv(u, v);
        setUv1(overlay & 0xFFFF, overlay >> 16 & 0xFFFF);
        setUv2(light & 0xFFFF, light >> 16 & 0xFFFF);
        setNormal(normalX, normalY, normalZ);
    }
}
