/*
 * Lets flame rendering choose between a GPU path and ordinary vertices. prepare wraps the source
 * only when ThrusterFlameGpu is enabled, and getBuffer returns the wrapper without touching the
 * real source. canSubmitGpu then tells a caller whether nothing has yet been written for the cone
 * flame type. resolve, or any vertex call, opens the real buffer on demand and forwards to it.
 */
package ace.flight.neoforge.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * Defers opening the real buffer of the wrapped
 * {@link net.minecraft.client.renderer.MultiBufferSource} until the first vertex
 * is written. Once one render type has been selected, all vertices written
 * through this buffer use it.
 */
final class ThrusterFlameBuffer implements MultiBufferSource, VertexConsumer {
    private final MultiBufferSource source;
    private RenderType type;
    private VertexConsumer delegate;

    ThrusterFlameBuffer(MultiBufferSource source) {
        this.source = source;
    }

    static MultiBufferSource prepare(MultiBufferSource source) {
        return ThrusterFlameGpu.enabled() ? new ThrusterFlameBuffer(source) : source;
    }

    /**
     * The first requested type fixes this wrapper's type; a repeat request returns the same
     * wrapper.
     */
    @Override public VertexConsumer getBuffer(RenderType requested) {
        if (type == null) type = requested;
        if (type == requested) return this;
        // A different render type gets its own deferred buffer.
        return new ThrusterFlameBuffer(source).getBuffer(requested);
    }

    /**
     * True only for an untouched wrapper of the same source set to CONE_FLAME; once any vertex has
     * been forwarded, delegate is set and this returns false.
     */
    static boolean canSubmitGpu(VertexConsumer consumer, MultiBufferSource source) {
        return consumer instanceof ThrusterFlameBuffer deferred
                && deferred.source == source
                && deferred.type == FlightRenderTypes.CONE_FLAME
                && deferred.delegate == null;
    }

    /**
     * Forces the real buffer open for a wrapper; any other consumer is returned unchanged.
     */
    static VertexConsumer resolve(VertexConsumer consumer) {
        return consumer instanceof ThrusterFlameBuffer deferred ? deferred.delegate() : consumer;
    }

    /**
     * Opens the real buffer at most once; it throws if no render type was ever requested.
     */
    private VertexConsumer delegate() {
        if (delegate == null) {
            if (type == null) throw new IllegalStateException("No flame render type requested");
            delegate = source.getBuffer(type);
        }
        return delegate;
    }

    /**
     * Each setter forwards to the real buffer and returns the wrapper, so chained calls keep going
     * through it.
     */
    @Override public VertexConsumer addVertex(float x, float y, float z) {
        delegate().addVertex(x, y, z); return this;
    }

    @Override public VertexConsumer setColor(int r, int g, int b, int a) {
        delegate().setColor(r, g, b, a); return this;
    }

    @Override public VertexConsumer setColor(int color) {
        delegate().setColor(color); return this;
    }

    @Override public VertexConsumer setUv(float u, float v) {
        delegate().setUv(u, v); return this;
    }

    @Override public VertexConsumer setUv1(int u, int v) {
        delegate().setUv1(u, v); return this;
    }

    @Override public VertexConsumer setUv2(int u, int v) {
        delegate().setUv2(u, v); return this;
    }

    @Override public VertexConsumer setNormal(float x, float y, float z) {
        delegate().setNormal(x, y, z); return this;
    }
}
