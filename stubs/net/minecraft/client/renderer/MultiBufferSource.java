// Stand-in for the host's interface net.minecraft.client.renderer.MultiBufferSource (Minecraft): hands out one vertex
// buffer per render type; the buffer source draws a type's buffer when it is ended.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> building = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Each type keeps its own builder until endBatch, whereas the game's source flushes
            // the previous type's batch when another type takes the shared buffer.
            return building.computeIfAbsent(type,
                    key -> new BufferBuilder(new ByteBufferBuilder(key.bufferSize()), key.mode(), key.format()));
        }

        /** Draws what was written for the type, if anything. */
        public void endBatch(RenderType type) {
            BufferBuilder builder = building.remove(type);
            MeshData mesh = builder == null ? null : builder.build();
            if (mesh != null) {
                type.draw(mesh);
            }
        }
    }
}
