// Stand-in for the host's class com.simibubi.create.foundation.model.ModelSwapper (Create): model locations of blocks.
package com.simibubi.create.foundation.model;

import java.util.List;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.level.block.Block;

public final class ModelSwapper {
    private ModelSwapper() {
    }

    /** One location per block state. */
    public static List<ModelResourceLocation> getAllBlockStateModelLocations(Block block) {
        return block.getStateDefinition().getPossibleStates().stream().map(BlockModelShaper::stateToModelLocation)
                .toList();
    }
}
