package ace.flight.neoforge.client;

import net.minecraft.client.resources.model.BakedModel;

import net.neoforged.neoforge.client.model.BakedModelWrapper;

/**
 * Marks a baked integrated-sail model as wrapped. It draws as the original model; the material's look comes from the
 * copycat block entity and its tint from {@link IntegratedSailClient}'s colour handlers.
 */
final class IntegratedSailModel extends BakedModelWrapper<BakedModel> {
    IntegratedSailModel(BakedModel original) {
        super(original);
    }
}
