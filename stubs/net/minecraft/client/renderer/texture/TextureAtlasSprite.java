// Stand-in for the host's class net.minecraft.client.renderer.texture.TextureAtlasSprite (Minecraft): a texture's place
// in the block atlas; the stand-in has no atlas and keeps only the texture.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final SpriteContents contents;

    public TextureAtlasSprite(SpriteContents contents) {
        this.contents = contents;
    }

    public SpriteContents contents() {
        return contents;
    }
}
