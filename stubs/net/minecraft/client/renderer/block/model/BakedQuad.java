// Stand-in for the host's class net.minecraft.client.renderer.block.model.BakedQuad (Minecraft): one textured face of a
// baked model. The stand-in keeps only its texture.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
    private final TextureAtlasSprite sprite;

    /**
     * Keeps only the sprite and ignores the rest; the game's quad also keeps the vertices, tint
     * index, direction and shade flag.
     */
    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade) {
        this.sprite = sprite;
    }

    public TextureAtlasSprite getSprite() {
        return sprite;
    }
}
