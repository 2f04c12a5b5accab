// Stand-in for the host's class net.minecraft.client.renderer.block.BlockModelShaper (Minecraft): which model location
// each block state draws with.
package net.minecraft.client.renderer.block;

import java.util.Comparator;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockModelShaper {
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
