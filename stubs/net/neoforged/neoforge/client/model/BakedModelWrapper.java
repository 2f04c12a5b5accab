// Stand-in for the host's class net.neoforged.neoforge.client.model.BakedModelWrapper (NeoForge): a baked model that
// passes everything to the model it wraps.
package net.neoforged.neoforge.client.model;

import net.minecraft.client.resources.model.BakedModel;

public abstract class BakedModelWrapper<T extends BakedModel> implements BakedModel {
    protected final T originalModel;

    protected BakedModelWrapper(T originalModel) {
        this.originalModel = originalModel;
    }
}
