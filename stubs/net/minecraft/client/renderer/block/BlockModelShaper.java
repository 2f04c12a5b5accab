// Stand-in for the host's class net.minecraft.client.renderer.block.BlockModelShaper (Minecraft): which model each
// block state draws with.
package net.minecraft.client.renderer.block;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockModelShaper {
    private final ModelManager modelManager;

    public BlockModelShaper(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    /**
     * The model baked for the state. The resources here give only the mod's models: a block with none (vanilla's and
     * Create's) draws as a plain cube, one quad a side, of the texture named after the block (minecraft:block/stone).
     */
    public BakedModel getBlockModel(BlockState state) {
        // Looks the model up on every call and, where there is none, builds a new cube; the game
        // reads a per-state cache filled when models load and gives its missing model where a
        // state has none.
        BakedModel model = modelManager.getModel(stateToModelLocation(state));
        if (model != null) {
            return model;
        }
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        TextureAtlasSprite sprite = new TextureAtlasSprite(new SpriteContents(
                ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath())));
        return (quadState, side, rand) -> side == null ? List.of() : List.of(new BakedQuad(new int[0], -1, side, sprite,
                true));
    }

    /** The block's id with the state's "name=value" pairs, by property name, as the block state file keys them. */
    public static ModelResourceLocation stateToModelLocation(BlockState state) {
        return new ModelResourceLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()), state.getValues().entrySet()
                .stream().sorted(Comparator.comparing(entry -> entry.getKey().getName()))
                .map(BlockModelShaper::pair).collect(Collectors.joining(",")));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String pair(Map.Entry<Property<?>, Comparable<?>> entry) {
        return entry.getKey().getName() + "=" + ((Property) entry.getKey()).getName(entry.getValue());
    }
}
