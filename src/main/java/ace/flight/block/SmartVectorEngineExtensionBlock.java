/*
 * An invisible helper block fills one cell of a multi-block smart vector thruster and defers to
 * the thruster at its owner position. FACING and SEGMENT locate that owner: the segment picks an
 * offset along the facing, and ownerPos steps back by that offset. Outline and interaction shapes
 * borrow the owner's shape, shifted into this cell. Use, item use and breaking are forwarded to
 * the owner whenever isOwner accepts it; otherwise the block acts as a plain full cube.
 */
package ace.flight.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SmartVectorEngineExtensionBlock extends Block {
    /**
     * Rebuilds the block from its properties alone; the codec carries no other fields.
     */
    public static final MapCodec<SmartVectorEngineExtensionBlock> CODEC = simpleCodec(SmartVectorEngineExtensionBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * Segments 0, 1 and 2 index OFFSETS, so a segment sits one cell behind the owner, or one or
     * two cells ahead of it along FACING.
     */
    public static final IntegerProperty SEGMENT = IntegerProperty.create("segment", 0, 2);
    private static final int[] OFFSETS = {-1, 1, 2};

    public SmartVectorEngineExtensionBlock(final BlockBehaviour.Properties properties) {
        // Marked dynamic because getShape depends on the owner's state, not only on this block's
        // own state.
        super(properties.dynamicShape());
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(SEGMENT, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /**
     * segment must be 0 to 2, matching SEGMENT's range, or the array lookup throws.
     */
    public static int offset(final int segment) {
        return OFFSETS[segment];
    }

    public static BlockPos ownerPos(final BlockPos position, final BlockState state) {
        // Steps back along FACING by the offset. Facing south (+z), segment 1 at z = 11 gives an
        // owner at z = 10, and segment 0 at z = 9 gives the same owner.
        return position.relative(state.getValue(FACING), -offset(state.getValue(SEGMENT)));
    }

    static boolean belongsTo(final BlockState state, final BlockPos position, final BlockPos owner, final Direction facing) {
        // True only for an extension with the given facing whose computed owner is exactly owner,
        // which lets a thruster recognise its own cells.
        return state.getBlock() instanceof SmartVectorEngineExtensionBlock &&
            state.getValue(FACING) == facing &&
            ownerPos(position, state).equals(owner);
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SEGMENT);
    }

    @Override
    protected RenderShape getRenderShape(final BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(
        final BlockState state,
        final BlockGetter level,
        final BlockPos pos,
        final CollisionContext context
    ) {
        final Direction facing = state.getValue(FACING);
        final int offset = offset(state.getValue(SEGMENT));
        final BlockPos owner = ownerPos(pos, state);
        // Uses the non-loading lookup, so a chunk that is not available yields null and the full
        // cube below.
        final BlockState ownerState = SmartVectorShapeAccess.blockState(level, owner);
        if (ownerState != null && isOwner(ownerState, state)) {
            // The owner's shape is in the owner's coordinates; moving it back by the offset
            // expresses it from this cell. For example, facing north (step z = -1) with offset 2
            // shifts it by +2 on z.
            return SmartVectorThrusterBlock.shapeForOwner(level, owner, ownerState)
                .move(-facing.getStepX() * offset, -facing.getStepY() * offset, -facing.getStepZ() * offset);
        }
        // Fallback when the owner is absent, unloaded or rejected by isOwner.
        return Shapes.block();
    }

    @Override
    protected boolean propagatesSkylightDown(final BlockState state, final BlockGetter level, final BlockPos pos) {
        // Together with INVISIBLE rendering, passing skylight and an empty occlusion shape keep
        // this cell from darkening or culling its neighbours.
        return true;
    }

    @Override
    protected VoxelShape getCollisionShape(
        final BlockState state,
        final BlockGetter level,
        final BlockPos pos,
        final CollisionContext context
    ) {
        // Collision stays a full cube whatever the owner's shape.
        return Shapes.block();
    }

    @Override
    protected VoxelShape getInteractionShape(final BlockState state, final BlockGetter level, final BlockPos pos) {
        // Clicks are tested against the same borrowed owner shape as the outline.
        return getShape(state, level, pos, CollisionContext.empty());
    }

    @Override
    protected VoxelShape getOcclusionShape(final BlockState state, final BlockGetter level, final BlockPos pos) {
        return Shapes.empty();
    }

    @Override
    protected InteractionResult useWithoutItem(
        final BlockState state,
        final Level level,
        final BlockPos pos,
        final Player player,
        final BlockHitResult hitResult
    ) {
        final BlockPos ownerPos = ownerPos(pos, state);
        final BlockState owner = level.getBlockState(ownerPos);
        // isOwner confirms the block is a SmartVectorThrusterBlock before the cast, and the owner
        // receives its own state and position.
        return isOwner(owner, state)
            ? ((SmartVectorThrusterBlock) owner.getBlock()).useWithoutItem(owner, level, ownerPos, player, hitResult)
            : InteractionResult.PASS;
    }

    @Override
    protected ItemInteractionResult useItemOn(
        final ItemStack stack,
        final BlockState state,
        final Level level,
        final BlockPos pos,
        final Player player,
        final InteractionHand hand,
        final BlockHitResult hitResult
    ) {
        final BlockPos ownerPos = ownerPos(pos, state);
        final BlockState owner = level.getBlockState(ownerPos);
        return isOwner(owner, state)
            ? ((SmartVectorThrusterBlock) owner.getBlock()).useItemOn(stack, owner, level, ownerPos, player, hand, hitResult)
            : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public BlockState playerWillDestroy(final Level level, final BlockPos pos, final BlockState state, final Player player) {
        // Server only: the owner runs its own break hook and is then destroyed, dropping items
        // unless the player is in instant-build mode.
        if (!level.isClientSide) {
            final BlockPos ownerPos = ownerPos(pos, state);
            final BlockState owner = level.getBlockState(ownerPos);
            if (isOwner(owner, state)) {
                owner.getBlock().playerWillDestroy(level, ownerPos, owner, player);
                level.destroyBlock(ownerPos, !player.getAbilities().instabuild, player);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    private static boolean isOwner(final BlockState owner, final BlockState extension) {
        // Accepts any SmartVectorThrusterBlock except the creative small one, and only when it has
        // the same facing as the extension.
        return owner.getBlock() instanceof SmartVectorThrusterBlock &&
            !(owner.getBlock() instanceof CreativeSmallSmartVectorThrusterBlock) &&
            owner.getValue(SmartVectorThrusterBlock.FACING) == extension.getValue(FACING);
    }
}
