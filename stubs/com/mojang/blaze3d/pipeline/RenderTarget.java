// Stand-in for the host's class com.mojang.blaze3d.pipeline.RenderTarget (Mojang): a framebuffer.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    /**
     * This stays 0 because no GL framebuffer is ever created, unlike in the game.
     */
    public int frameBufferId;
}
