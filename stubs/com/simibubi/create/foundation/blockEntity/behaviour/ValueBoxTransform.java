// Stand-in for the host's class com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform (Create): where
// a value box sits on its block. Only the placement geometry runs here.
package com.simibubi.create.foundation.blockEntity.behaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class ValueBoxTransform {
    /** The box centre in block space (0..1), or null when hidden. */
    public abstract Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state);

    public float getScale() {
        return 0.5f;
    }

    /** A box on one chosen face: the south-face location turned onto that face about the block centre. */
    public abstract static class Sided extends ValueBoxTransform {
        protected Direction direction = Direction.UP;

        public Direction getSide() {
            return direction;
        }

        protected abstract Vec3 getSouthLocation();

        protected boolean isSideActive(BlockState state, Direction direction) {
            return true;
        }

        @Override
        public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
            Vec3 l = getSouthLocation().subtract(new Vec3(0.5, 0.5, 0.5));
            Vec3 turned = switch (direction) {
                case SOUTH -> l;
                case NORTH -> new Vec3(-l.x, l.y, -l.z);
                case EAST -> new Vec3(l.z, l.y, -l.x);
                case WEST -> new Vec3(-l.z, l.y, l.x);
                case UP -> new Vec3(l.x, l.z, -l.y);
                case DOWN -> new Vec3(l.x, -l.z, l.y);
            };
            return turned.add(new Vec3(0.5, 0.5, 0.5));
        }
    }
}
