// Stand-in for the host's interface net.minecraft.client.resources.model.BakedModel (Minecraft): a model ready to draw.
package net.minecraft.client.resources.model;

public interface BakedModel {
}
