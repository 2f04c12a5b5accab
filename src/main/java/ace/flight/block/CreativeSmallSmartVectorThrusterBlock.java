/*
 * A single-cell thruster block that takes both its facing and its mount face from the face clicked
 * at placement and never has full collision. The block entity it creates comes from a supplied
 * factory. The one-argument constructor, which CODEC also uses, supplies the creative block
 * entity, and other thrusters pass their own factory. Since the nozzle is built in, breaking the
 * block drops no separate nozzle.
 */
package ace.flight.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * A small thruster mounted on the face it was placed against. It is one cell, never takes
 * extension cells and never joins a cluster; its nozzle is built in. The creative thruster uses it
 * as it is, and the small and small ion thrusters with their own block entity.
 */
public class CreativeSmallSmartVectorThrusterBlock extends SmartVectorThrusterBlock {
    /**
     * simpleCodec calls the one-argument constructor, so a block decoded through the codec always
     * uses the creative block entity factory.
     */
    public static final MapCodec<CreativeSmallSmartVectorThrusterBlock> CODEC =
            simpleCodec(CreativeSmallSmartVectorThrusterBlock::new);
    /**
     * Records the face the block was placed against. Placement always sets it equal to FACING.
     */
    public static final DirectionProperty MOUNT_FACE = DirectionProperty.create("mount_face");

    private final BlockEntityType.BlockEntitySupplier<? extends SmartVectorThrusterBlockEntity> blockEntityFactory;

    public CreativeSmallSmartVectorThrusterBlock(BlockBehaviour.Properties properties) {
        this(properties, CreativeSmallSmartVectorThrusterBlockEntity::new);
    }

    public CreativeSmallSmartVectorThrusterBlock(BlockBehaviour.Properties properties,
            BlockEntityType.BlockEntitySupplier<? extends SmartVectorThrusterBlockEntity> blockEntityFactory) {
        super(properties);
        this.blockEntityFactory = blockEntityFactory;
        // The default state mounts on UP with reduced collision. Other properties keep the
        // parent's defaults.
        this.registerDefaultState(this.defaultBlockState().setValue(MOUNT_FACE, Direction.UP)
                .setValue(FULL_COLLISION, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Placing against the top of a block gives UP, so the thruster both points and mounts UP.
        Direction face = context.getClickedFace();
        return this.defaultBlockState()
                .setValue(FACING, face)
                .setValue(MOUNT_FACE, face)
                .setValue(FULL_COLLISION, false);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent's properties are added first. MOUNT_FACE has to be registered here, because
        // setValue on a property missing from the state definition throws.
        super.createBlockStateDefinition(builder);
        builder.add(MOUNT_FACE);
    }

    /** The nozzle is part of the block, so there is none to refund. */
    @Override
    protected boolean shouldDropInstalledNozzle() {
        return false;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The factory decides which block entity type the block gets.
        return blockEntityFactory.create(pos, state);
    }
}
