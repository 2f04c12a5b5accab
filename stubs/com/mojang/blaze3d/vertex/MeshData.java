// Stand-in for the host's class com.mojang.blaze3d.vertex.MeshData (Mojang): a built mesh ready to draw.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final DrawState drawState;

    public MeshData(DrawState drawState) {
        this.drawState = drawState;
    }

    public DrawState drawState() {
        return drawState;
    }

    @Override
    public void close() {
    }

    public record DrawState(VertexFormat format, int vertexCount, VertexFormat.Mode mode) {
    }
}
