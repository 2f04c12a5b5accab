// Stand-in for the host's class com.simibubi.create.content.decoration.copycat.CopycatModel (Create): a copycat's
// baked model, which draws its material's quads cut to the copycat's shape.
package com.simibubi.create.content.decoration.copycat;

import com.simibubi.create.AllBlocks;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;

public abstract class CopycatModel extends BakedModelWrapper<BakedModel> {
    public static final ModelProperty<BlockState> MATERIAL_PROPERTY = new ModelProperty<>();

    public CopycatModel(BakedModel originalModel) {
        super(originalModel);
    }

    /** The material the data names (the copycat base while it has none), cut to the copycat's shape. */
    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand,
            ModelData data, @Nullable RenderType renderType) {
        // The material's own model data is always replaced by ModelData.EMPTY here, and no quads
        // are skipped by render type; Create's passes the material's wrapped data on and returns
        // nothing for render types the material does not use.
        return getCroppedQuads(state, side, rand, getMaterial(data), ModelData.EMPTY, renderType);
    }

    protected abstract List<BakedQuad> getCroppedQuads(BlockState state, Direction side, RandomSource rand,
            BlockState material, ModelData wrappedData, RenderType renderType);

    public static BlockState getMaterial(ModelData data) {
        BlockState material = data == null ? null : data.get(MATERIAL_PROPERTY);
        return material == null ? AllBlocks.COPYCAT_BASE.get().defaultBlockState() : material;
    }

    public static BakedModel getModelOf(BlockState state) {
        return Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
    }
}
