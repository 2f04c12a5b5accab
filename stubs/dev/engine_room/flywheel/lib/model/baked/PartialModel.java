// Stand-in for the host's class dev.engine_room.flywheel.lib.model.baked.PartialModel (Flywheel): a model loaded
// alongside the block models, named by its location.
package dev.engine_room.flywheel.lib.model.baked;

import net.minecraft.resources.ResourceLocation;

public final class PartialModel {
    private final ResourceLocation modelLocation;

    private PartialModel(ResourceLocation modelLocation) {
        this.modelLocation = modelLocation;
    }

    public static PartialModel of(ResourceLocation modelLocation) {
        // A new object on every call here; Flywheel keeps one model per location.
        return new PartialModel(modelLocation);
    }

    public ResourceLocation modelLocation() {
        return modelLocation;
    }
}
