// Stand-in for the host's class net.minecraft.client.resources.model.ModelManager (Minecraft): the baked models by
// location, as the last model load left them.
package net.minecraft.client.resources.model;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class ModelManager {
    private Map<ModelResourceLocation, BakedModel> models = Map.of();

    /** The stand-in host's model load hands over what it baked. */
    public void setModels(Map<ModelResourceLocation, BakedModel> models) {
        this.models = Map.copyOf(models);
    }

    /** The model baked for the location; null where the resources gave none (the game draws its missing model). */
    @Nullable
    public BakedModel getModel(ModelResourceLocation location) {
        return models.get(location);
    }
}
