// Stand-in for the host's class net.minecraft.client.renderer.RenderBuffers (Minecraft): the client's buffers.
package net.minecraft.client.renderer;

public class RenderBuffers {
    /**
     * Only the main source is held; the game's class also holds crumbling and outline sources.
     */
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
