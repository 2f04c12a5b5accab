/*
 * Wraps the sail's baked model so that Create's copycat model draws it in the look of its
 * material. For every side and render type, getCroppedQuads returns exactly the quads of the
 * material's model. Those quads are queried with the material state and the wrapped model data,
 * and nothing is trimmed or moved.
 */
package ace.flight.neoforge.client;

import com.simibubi.create.content.decoration.copycat.CopycatModel;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * An integrated sail's model as Create's copycat model: the sail fills its cell, so it draws its material's own quads,
 * uncut; its tint comes from {@link IntegratedSailClient}'s colour handlers.
 */
final class IntegratedSailModel extends CopycatModel {
    IntegratedSailModel(BakedModel original) {
        super(original);
    }

    @Override
    protected List<BakedQuad> getCroppedQuads(BlockState state, Direction side, RandomSource rand, BlockState material,
            ModelData wrappedData, RenderType renderType) {
        return getModelOf(material).getQuads(material, side, rand, wrappedData, renderType);
    }
}
