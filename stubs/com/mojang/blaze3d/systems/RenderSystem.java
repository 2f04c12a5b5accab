// Stand-in for the host's class com.mojang.blaze3d.systems.RenderSystem (Mojang): render-thread state. The stand-in
// has no render thread and no GL context, so nothing is on the render thread and calls recorded for it are dropped.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.shaders.FogShape;

import org.joml.Matrix4f;

public final class RenderSystem {
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};

    private RenderSystem() {
    }

    public static boolean isOnRenderThread() {
        // This always gives false, whereas in the game the render thread gets true.
        return false;
    }

    /**
     * The call is dropped here, whereas the game queues it to run on the render thread.
     */
    public static void recordRenderCall(Runnable call) {
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW;
    }

    public static float getShaderFogStart() {
        return Float.MAX_VALUE;
    }

    public static float getShaderFogEnd() {
        return 0.0F;
    }

    public static FogShape getShaderFogShape() {
        return FogShape.SPHERE;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }
}
