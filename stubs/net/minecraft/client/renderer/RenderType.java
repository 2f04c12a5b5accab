// Stand-in for the host's class net.minecraft.client.renderer.RenderType (Minecraft): a named vertex format and GL
// state under which buffered vertices are drawn. Drawing only sets up and clears the state: there is no GL.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class RenderType extends RenderStateShard {
    private static final RenderType CUTOUT_MIPPED = new RenderType("cutout_mipped", DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS, 4194304, true, false, () -> {}, () -> {});
    private static final Map<ResourceLocation, RenderType> EYES = new ConcurrentHashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        // affectsCrumbling and sortOnUpload are dropped; the game keeps them and sorts the quads
        // before upload when sortOnUpload is set.
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    protected static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                () -> state.shards.forEach(RenderStateShard::setupRenderState),
                () -> state.shards.forEach(RenderStateShard::clearRenderState));
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType eyes(ResourceLocation texture) {
        // This is built with the block format and no GL state, whereas the game's eyes type uses
        // the entity vertex format with its texture, an eyes shader and additive blending.
        return EYES.computeIfAbsent(texture, location -> new RenderType("eyes", DefaultVertexFormat.BLOCK,
                VertexFormat.Mode.QUADS, 1536, false, true, () -> {}, () -> {}));
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public void draw(MeshData mesh) {
        setupRenderState();
        try {
            // The mesh is only closed, never uploaded or drawn.
            mesh.close();
        } finally {
            clearRenderState();
        }
    }

    public static final class CompositeState {
        private final List<RenderStateShard> shards;

        private CompositeState(List<RenderStateShard> shards) {
            this.shards = List.copyOf(shards);
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private final List<RenderStateShard> shards = new ArrayList<>();

            public Builder setShaderState(RenderStateShard shard) {
                // Each setter appends in call order, so setting a kind twice keeps both shards,
                // whereas the game's builder holds one shard per kind and applies them in a fixed
                // order.
                shards.add(shard);
                return this;
            }

            public Builder setTransparencyState(RenderStateShard shard) {
                shards.add(shard);
                return this;
            }

            public Builder setWriteMaskState(RenderStateShard shard) {
                shards.add(shard);
                return this;
            }

            public Builder setDepthTestState(RenderStateShard shard) {
                shards.add(shard);
                return this;
            }

            public Builder setCullState(RenderStateShard shard) {
                shards.add(shard);
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                // The outline flag is ignored, whereas the game's state records whether the type
                // also draws into the outline buffer.
                return new CompositeState(shards);
            }
        }
    }
}
