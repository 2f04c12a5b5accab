// Stand-in for the host's class com.mojang.blaze3d.vertex.VertexFormat (Mojang): a named vertex layout.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Only two modes here; Mojang's VertexFormat.Mode also has line, strip and fan modes.
     */
    public enum Mode {
        TRIANGLES,
        QUADS
    }
}
