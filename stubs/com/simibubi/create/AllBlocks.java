// Stand-in for the host's class com.simibubi.create.AllBlocks (Create): Create's blocks: the copycat base; the creative
// motor that powers kinetic blocks and the seats, each with the item that places it.
package com.simibubi.create;

import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.foundation.block.DyedBlockList;

import java.util.Locale;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class AllBlocks {
    /** The bare look a copycat has before it takes a material. */
    public static final Entry COPYCAT_BASE = new Entry(Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("create", "copycat_base"),
            new Block(BlockBehaviour.Properties.of())));
    /** A motor that turns the kinetic block its shaft faces. */
    public static final Entry CREATIVE_MOTOR = withItem("creative_motor",
            new CreativeMotorBlock(BlockBehaviour.Properties.of()));
    /** A seat of each dye colour. */
    public static final DyedBlockList<SeatBlock> SEATS = new DyedBlockList<>(color -> withItem(
            color.name().toLowerCase(Locale.ROOT) + "_seat", new SeatBlock(BlockBehaviour.Properties.of(), color)));

    private AllBlocks() {
    }

    private static Entry withItem(String name, Block block) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("create", name);
        Registry.register(BuiltInRegistries.ITEM, id,
                new BlockItem(Registry.register(BuiltInRegistries.BLOCK, id, block), new Item.Properties()));
        return new Entry(block);
    }

    public record Entry(Block block) {
        public Block get() {
            return block;
        }

        public boolean has(BlockState state) {
            return state.getBlock() == block;
        }

        /** One of the block's item. */
        public ItemStack asStack() {
            return new ItemStack(BuiltInRegistries.ITEM.get(BuiltInRegistries.BLOCK.getKey(block)));
        }
    }
}
