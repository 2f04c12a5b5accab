// Stand-in for the host's class com.mojang.blaze3d.vertex.DefaultVertexFormat (Mojang): the shared vertex layouts.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat("position");
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
    public static final VertexFormat BLOCK = new VertexFormat("block");

    private DefaultVertexFormat() {
    }
}
