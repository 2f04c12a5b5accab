// Stand-in for the host's class com.simibubi.create.foundation.model.ModelSwapper (Create): model locations of blocks.
package com.simibubi.create.foundation.model;

import java.util.List;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

public final class ModelSwapper {
    private ModelSwapper() {
    }

    /** One location per block state; the stand-in's blocks are listed by their default state (variant ""). */
    public static List<ModelResourceLocation> getAllBlockStateModelLocations(Block block) {
        return List.of(new ModelResourceLocation(BuiltInRegistries.BLOCK.getKey(block), ""));
    }
}
