// Stand-in for the host's class net.minecraft.client.renderer.texture.SpriteContents (Minecraft): a texture's image;
// the stand-in keeps only its name.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    private final ResourceLocation name;

    public SpriteContents(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation name() {
        return name;
    }
}
