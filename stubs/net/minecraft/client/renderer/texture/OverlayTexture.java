// Stand-in for the host's class net.minecraft.client.renderer.texture.OverlayTexture (Minecraft): packed overlay
// coordinates.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** u 0 and v 10, packed as v << 16 | u. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
