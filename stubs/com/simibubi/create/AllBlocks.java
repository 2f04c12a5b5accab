// Stand-in for the host's class com.simibubi.create.AllBlocks (Create): Create's blocks; only the copycat base, which
// the project names, and the creative motor, which turns the devices, are here.
package com.simibubi.create;

import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class AllBlocks {
    /** The bare look a copycat has before it takes a material. */
    public static final Entry COPYCAT_BASE = new Entry(Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("create", "copycat_base"), new Block(BlockBehaviour.Properties.of())));
    public static final Entry CREATIVE_MOTOR = new Entry(Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("create", "creative_motor"),
            new CreativeMotorBlock(BlockBehaviour.Properties.of())));

    private AllBlocks() {
    }

    public record Entry(Block block) {
        public Block get() {
            return block;
        }

        public boolean has(BlockState state) {
            return state.getBlock() == block;
        }
    }
}
