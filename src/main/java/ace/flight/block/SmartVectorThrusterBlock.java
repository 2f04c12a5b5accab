/*
 * Defines a thruster block that faces one of six directions and either stands alone or forms a
 * two-by-two cluster led by a controller block. Its outline shape is chosen from precomputed
 * rotated shapes, and it depends on the block entity's cluster link or on a scan of neighbouring
 * blocks. When the collision rules allow it, the server places three extension blocks in cells
 * reserved along the facing axis. It keeps them in step with the FULL_COLLISION state through
 * placement, maintenance and removal. Clicks open the controller's menu, apply dye to the flame
 * colour or install nozzles, and ticking is sent to the client hook or the server tick.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The Smart Vector Thruster block.
 *
 * <p>States:
 * <ul>
 *   <li>{@link #FACING} — thrust direction.</li>
 *   <li>{@link #CLUSTER} — render role of this block within a cluster
 *       (single, controller or member).</li>
 *   <li>{@link #FULL_COLLISION} — {@code true} = the engine occupies the full
 *       space (full collision shape plus 3 Engine Extension blocks);
 *       {@code false} = a plain block outline. See {@link EngineCollisionRules}.</li>
 * </ul>
 */
public class SmartVectorThrusterBlock extends BaseEntityBlock implements FlightWrenchable {
    /**
     * Codec built by simpleCodec, which rebuilds the block from its Properties alone; codec()
     * returns it.
     */
    public static final MapCodec<SmartVectorThrusterBlock> CODEC =
            simpleCodec(SmartVectorThrusterBlock::new);

    /**
     * Reuses the vanilla six-way facing property, so all six directions, including UP and DOWN,
     * are valid states.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * Each role's serialized name ("single", "controller", "member") is the value written in block
     * state strings and model files.
     */
    public static final EnumProperty<ClusterRenderRole> CLUSTER =
            EnumProperty.create("cluster", ClusterRenderRole.class);

    /**
     * Mechanics flag: {@code true} = full-collision body + three
     * Engine Extension blocks, {@code false} = plain block outline.
     */
    public static final BooleanProperty FULL_COLLISION = BooleanProperty.create("full_collision");

    /**
     * One box in pixel units (16 per block), written for the unrotated frame. It is full width and
     * height, and its z runs from -16 to 48, which is one block before the cell and two after it.
     * rotateBox turns it for each facing.
     */
    private static final double[][] NORTH_COLLISION_BOXES = {
            {0.0D, 0.0D, -16.0D, 16.0D, 16.0D, 48.0D},
    };
    /**
     * Each shape is built by rotating with the opposite direction. Example for NORTH: the SOUTH
     * rotation negates z about the centre 8, so z -16..48 becomes 32..-32. The outline then spans
     * z -2..2 blocks, which is two cells north of the block, the block itself and one cell south.
     */
    private static final VoxelShape SHAPE_NORTH = makeShape(Direction.SOUTH);
    private static final VoxelShape SHAPE_SOUTH = makeShape(Direction.NORTH);
    private static final VoxelShape SHAPE_WEST = makeShape(Direction.EAST);
    private static final VoxelShape SHAPE_EAST = makeShape(Direction.WEST);
    private static final VoxelShape SHAPE_UP = makeShape(Direction.DOWN);
    private static final VoxelShape SHAPE_DOWN = makeShape(Direction.UP);

    /**
     * Union of the single-block shape over the four cluster cells, with the controller's cell as
     * the origin.
     */
    private static final VoxelShape CLUSTER_SHAPE_NORTH = makeClusterShape(Direction.NORTH);
    private static final VoxelShape CLUSTER_SHAPE_SOUTH = makeClusterShape(Direction.SOUTH);
    private static final VoxelShape CLUSTER_SHAPE_WEST = makeClusterShape(Direction.WEST);
    private static final VoxelShape CLUSTER_SHAPE_EAST = makeClusterShape(Direction.EAST);
    private static final VoxelShape CLUSTER_SHAPE_UP = makeClusterShape(Direction.UP);
    private static final VoxelShape CLUSTER_SHAPE_DOWN = makeClusterShape(Direction.DOWN);

    /** Cluster outline without full collision: one plain block per cluster cell. */
    private static final VoxelShape CLUSTER_MIDDLE_NORTH = makeClusterMiddleShape(Direction.NORTH);
    private static final VoxelShape CLUSTER_MIDDLE_SOUTH = makeClusterMiddleShape(Direction.SOUTH);
    private static final VoxelShape CLUSTER_MIDDLE_WEST = makeClusterMiddleShape(Direction.WEST);
    private static final VoxelShape CLUSTER_MIDDLE_EAST = makeClusterMiddleShape(Direction.EAST);
    private static final VoxelShape CLUSTER_MIDDLE_UP = makeClusterMiddleShape(Direction.UP);
    private static final VoxelShape CLUSTER_MIDDLE_DOWN = makeClusterMiddleShape(Direction.DOWN);

    /**
     * Block state value that picks the model role; the outline logic also reads CONTROLLER and
     * MEMBER.
     */
    public enum ClusterRenderRole implements StringRepresentable {
        SINGLE("single"),
        CONTROLLER("controller"),
        MEMBER("member");

        private final String serializedName;

        ClusterRenderRole(String serializedName) {
            this.serializedName = serializedName;
        }

        @Override
        public String getSerializedName() {
            return this.serializedName;
        }
    }

    /**
     * Defaults are facing UP, not clustered and full collision. getStateForPlacement overrides
     * facing and the flag when the block is placed.
     */
    public SmartVectorThrusterBlock(BlockBehaviour.Properties properties) {
        // dynamicShape is needed because getShape reads the block entity and neighbouring blocks,
        // so the outline cannot be cached per state.
        super(properties.dynamicShape());
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.UP)
                .setValue(CLUSTER, ClusterRenderRole.SINGLE)
                .setValue(FULL_COLLISION, true));
    }

    /**
     * Required by FlightWrenchable; this block reports that it does not support wrench rotation.
     */
    @Override
    public boolean supportsWrenchRotation() {
        return false;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /**
     * Outline only (selection and targeting); movement collision comes from getCollisionShape.
     */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeForOwner(level, pos, state);
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Sky light passes down through an engine that uses full collision or is part of a
        // cluster, as long as it holds no fluid.
        return (state.getValue(FULL_COLLISION) || state.getValue(CLUSTER) != ClusterRenderRole.SINGLE) && state.getFluidState().isEmpty();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Entities always collide with one plain cube, whatever outline is shown.
        return Shapes.block();
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The thrust points away from where the player looks, so looking north gives a block that
        // faces SOUTH.
        Direction facing = context.getNearestLookingDirection().getOpposite();
        // A full-collision engine needs free space for its extensions;
        // without it the placement is refused.
        boolean full = !context.getLevel().isClientSide
                && EngineCollisionRules.isFull(context.getLevel());
        // The flag is only computed on the server, so a client-side prediction always places the
        // block without full collision. Returning null cancels the placement.
        if (full && !canPlaceExtensions(context.getLevel(), context.getClickedPos(), facing)) {
            return null;
        }
        return this.defaultBlockState()
                .setValue(FACING, facing)
                .setValue(FULL_COLLISION, full);
    }

    /** Space check for full-collision placement: the 3 reserved cells behind the face must be replaceable. */
    private static boolean canPlaceExtensions(Level level, BlockPos pos, Direction facing) {
        // With no extension block registered there is nothing to reserve, so placement is allowed.
        if (PlatformHooks.SMART_VECTOR_ENGINE_EXTENSION_BLOCK == null) return true;
        for (int i = 0; i < 3; i++) {
            // The three reserved cells are at the offsets that the extension block reports for
            // segments 0 to 2, along the facing axis.
            BlockPos cell = pos.relative(facing, SmartVectorEngineExtensionBlock.offset(i));
            if (!level.getBlockState(cell).canBeReplaced()) return false;
        }
        return true;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // fresh is true only here, so a new placement may overwrite replaceable blocks such as
        // plants. Later maintenance only fills air.
        if (!level.isClientSide) maintainExtensions(level, pos, state, true);
    }

    /**
     * Keeps the engine's reserved space consistent with the rules: builds or
     * clears the 3 Extensions behind the face and writes the
     * {@link #FULL_COLLISION} state to match. No-op when the extension block
     * is not registered.
     */
    public static void maintainExtensions(Level level, BlockPos pos, BlockState state) {
        maintainExtensions(level, pos, state, false);
    }

    /**
     * Shared by placement (fresh) and later maintenance calls. If full collision can be kept, the
     * three extension cells are filled and the flag is set. Otherwise this engine's own extensions
     * are removed and the flag is cleared.
     */
    private static void maintainExtensions(Level level, BlockPos pos, BlockState state, boolean fresh) {
        Block extensionBlock = PlatformHooks.SMART_VECTOR_ENGINE_EXTENSION_BLOCK;
        // Skipped on the client, with no registered extension block, for foreign states and for
        // the creative small subclass, which never gets extensions.
        if (level.isClientSide || extensionBlock == null
                || !(state.getBlock() instanceof SmartVectorThrusterBlock)
                || state.getBlock() instanceof CreativeSmallSmartVectorThrusterBlock) return;
        Direction facing = state.getValue(FACING);

        // Both the world-wide rule and free space are required. An unloaded neighbour chunk also
        // fails the check, so the engine falls back to plain collision.
        boolean canKeepFull = EngineCollisionRules.isFull(level) && canMaintainExtensions(level, pos, facing, fresh);
        if (!canKeepFull) {
            removeExtensions(level, pos, facing);
            if (state.getValue(FULL_COLLISION)) {
                // Flag 3 updates neighbours and sends the change to clients. Only FULL_COLLISION
                // changes here, so onRemove sees the same block and facing and does not clear the
                // extensions again.
                level.setBlock(pos, state.setValue(FULL_COLLISION, false), 3);
            }
            return;
        }

        // Fill the reserved cells that do not yet hold this engine's extension;
        // only air (or replaceable blocks on fresh placement) is overwritten.
        for (int i = 0; i < 3; i++) {
            BlockPos cell = pos.relative(facing, SmartVectorEngineExtensionBlock.offset(i));
            // A cell in an unloaded chunk is skipped and not loaded.
            if (!level.hasChunkAt(cell)) continue;
            BlockState existing = level.getBlockState(cell);
            // A cell that already holds this engine's extension for this facing is left alone, so
            // repeated calls do not replace blocks.
            if (SmartVectorEngineExtensionBlock.belongsTo(existing, cell, pos, facing)) continue;
            // Each extension stores the engine's facing and its segment index 0 to 2, which is
            // what belongsTo later compares.
            if (existing.isAir() || (fresh && existing.canBeReplaced())) {
                level.setBlock(cell, extensionBlock.defaultBlockState()
                        .setValue(SmartVectorEngineExtensionBlock.FACING, facing)
                        .setValue(SmartVectorEngineExtensionBlock.SEGMENT, i), 3);
            }
        }
        // The flag is only written when it changes, which avoids an extra block update on each
        // maintenance call.
        if (!state.getValue(FULL_COLLISION)) {
            level.setBlock(pos, state.setValue(FULL_COLLISION, true), 3);
        }
    }

    /**
     * A cell passes if it holds this engine's own extension, is air, or is replaceable on a fresh
     * placement. Any other block, or an unloaded chunk, fails the check.
     */
    private static boolean canMaintainExtensions(Level level, BlockPos pos, Direction facing, boolean fresh) {
        for (int i = 0; i < 3; i++) {
            BlockPos cell = pos.relative(facing, SmartVectorEngineExtensionBlock.offset(i));
            if (!level.hasChunkAt(cell)) return false;
            BlockState existing = level.getBlockState(cell);
            if (!SmartVectorEngineExtensionBlock.belongsTo(existing, cell, pos, facing)
                    && !existing.isAir() && !(fresh && existing.canBeReplaced())) return false;
        }
        return true;
    }

    /**
     * Removes only extensions that belongsTo matches to this engine and facing. Other blocks in
     * those cells, including other engines' extensions, stay.
     */
    private static void removeExtensions(Level level, BlockPos pos, Direction facing) {
        for (int i = 0; i < 3; i++) {
            BlockPos cell = pos.relative(facing, SmartVectorEngineExtensionBlock.offset(i));
            if (!level.hasChunkAt(cell)) continue;
            // Cells in unloaded chunks are skipped, so extensions there are not removed.
            if (SmartVectorEngineExtensionBlock.belongsTo(level.getBlockState(cell), cell, pos, facing)) {
                level.removeBlock(cell, false);
            }
        }
    }

    /**
     * Rotation and mirroring only turn FACING. Cluster role and collision flag are kept as they
     * are.
     */
    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, CLUSTER, FULL_COLLISION);
    }

    /**
     * Removing the controller must dispose the cluster no matter which removal path it takes.
     * See {@link SmartVectorThrusterBlockEntity#handleBlockRemoved}.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // True when the block changes to a different block. A state change within this block, such
        // as the flag or the role, does not count.
        boolean removed = !state.is(newState.getBlock());
        // Any removal or facing change at this position frees the 3 reserved cells.
        if (!level.isClientSide
                && (removed || state.getValue(FACING) != newState.getOptionalValue(FACING).orElse(null))
                && !(state.getBlock() instanceof CreativeSmallSmartVectorThrusterBlock)) {
            // If the new state has no FACING, the null from orElse never equals the old facing, so
            // the change counts as a facing change and the extensions are freed.
            removeExtensions(level, pos, state.getValue(FACING));
        }
        // The cluster is handled only on real removal and only on the server.
        if (removed && !level.isClientSide) {
            // The block entity is read before super.onRemove, because the vanilla base removes the
            // block entity when the block changes.
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof SmartVectorThrusterBlockEntity thruster) {
                thruster.handleBlockRemoved();
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /**
     * A survival break refunds an installed nozzle as an item. Creative mode
     * gets no drop.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The drop needs all of these: the server side, the subclass hook, a player not in
        // creative mode, a registered nozzle item and a block entity that has a nozzle.
        if (!level.isClientSide && shouldDropInstalledNozzle() && !player.getAbilities().instabuild
                && PlatformHooks.SMART_VECTOR_THRUSTER_NOZZLE_ITEM != null
                && level.getBlockEntity(pos) instanceof SmartVectorThrusterBlockEntity thruster
                && thruster.hasNozzle) {
            // One nozzle item drops at the block position, in addition to the normal loot.
            popResource(level, pos, new ItemStack(PlatformHooks.SMART_VECTOR_THRUSTER_NOZZLE_ITEM));
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * Hook for subclasses; here nozzle refunds are always enabled.
     */
    protected boolean shouldDropInstalledNozzle() {
        return true;
    }

    /**
     * Switch over all six directions that returns the precomputed single-block outline.
     */
    static VoxelShape shapeFor(Direction facing) {
        return switch (facing) {
            case NORTH -> SHAPE_NORTH;
            case SOUTH -> SHAPE_SOUTH;
            case WEST -> SHAPE_WEST;
            case EAST -> SHAPE_EAST;
            case UP -> SHAPE_UP;
            case DOWN -> SHAPE_DOWN;
        };
    }

    /**
     * Chooses the outline in this order: a controller draws the whole cluster, then a member whose
     * block entity knows its controller, then a MEMBER state found by scanning the neighbours.
     * Anything else draws the single shape. Without full collision the plain variants are used.
     */
    static VoxelShape shapeForOwner(BlockGetter level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        // A state without the flag counts as full collision.
        boolean full = state.getOptionalValue(FULL_COLLISION).orElse(true);
        // The cluster shapes use the controller's position as their origin, so a controller needs
        // no offset.
        if (state.getValue(CLUSTER) == ClusterRenderRole.CONTROLLER) {
            return full ? clusterShapeFor(facing) : clusterMiddleShapeFor(facing);
        }
        // SmartVectorShapeAccess is used instead of level.getBlockEntity, and the result is
        // checked with instanceof, so a missing entity falls through.
        if (SmartVectorShapeAccess.blockEntity(level, pos) instanceof SmartVectorThrusterBlockEntity thruster
                && thruster.isClustered()) {
            BlockPos controllerPos = thruster.getClusterControllerPosIfKnown();
            if (controllerPos != null) {
                return clusterOutlineAt(full, facing, controllerPos, pos);
            }
        }
        // Fallback for a member whose block entity gives no controller position.
        if (state.getValue(CLUSTER) == ClusterRenderRole.MEMBER) {
            BlockPos controllerPos = findClusterController(level, pos, facing);
            if (controllerPos != null) {
                return clusterOutlineAt(full, facing, controllerPos, pos);
            }
        }
        // A lone block without full collision shows a plain cube outline.
        return full ? shapeFor(facing) : Shapes.block();
    }

    /**
     * Moves the controller-based cluster shape into the member's local frame. Example: a
     * controller at (10,64,5) and a member at (9,64,5) give a shift of (+1,0,0).
     */
    private static VoxelShape clusterOutlineAt(boolean full, Direction facing, BlockPos controllerPos, BlockPos pos) {
        VoxelShape base = full ? clusterShapeFor(facing) : clusterMiddleShapeFor(facing);
        return base.move(
                controllerPos.getX() - pos.getX(),
                controllerPos.getY() - pos.getY(),
                controllerPos.getZ() - pos.getZ());
    }

    @Nullable
    static BlockPos findClusterController(BlockGetter level, BlockPos memberPos, Direction facing) {
        // Fallback when the block entity does not know the cluster linkage:
        // look for a controller with the same facing among the neighbouring cells.
        for (int y = 0; y <= 1; y++) {
            for (int x = 0; x >= -1; x--) {
                // Same cluster offsets as makeClusterShape, so subtracting one from the member
                // gives a possible controller position.
                BlockPos offset = SmartVectorThrusterBlockEntity.rotateBlockOffsetByFacing(x, y, 0, facing);
                // The four candidates are checked in order y=0,x=0, then y=0,x=-1, then y=1,x=0,
                // then y=1,x=-1. The first match wins.
                BlockPos clusterPos = memberPos.subtract(offset);
                BlockState clusterState = SmartVectorShapeAccess.blockState(level, clusterPos);
                if (clusterState == null || !(clusterState.getBlock() instanceof SmartVectorThrusterBlock)) {
                    continue;
                }
                if (clusterState.getBlock() instanceof CreativeSmallSmartVectorThrusterBlock) {
                    continue;
                }
                // A neighbour with another facing belongs to another cluster and is skipped.
                if (clusterState.getValue(FACING) != facing) {
                    continue;
                }
                if (clusterState.getValue(CLUSTER) == ClusterRenderRole.CONTROLLER) {
                    return clusterPos;
                }
            }
        }
        // No controller found, so the caller falls back to the single-block outline.
        return null;
    }

    static VoxelShape clusterMiddleShapeFor(Direction facing) {
        return switch (facing) {
            case NORTH -> CLUSTER_MIDDLE_NORTH;
            case SOUTH -> CLUSTER_MIDDLE_SOUTH;
            case WEST -> CLUSTER_MIDDLE_WEST;
            case EAST -> CLUSTER_MIDDLE_EAST;
            case UP -> CLUSTER_MIDDLE_UP;
            case DOWN -> CLUSTER_MIDDLE_DOWN;
        };
    }

    /**
     * Four unit cubes at the cluster offsets for local x -1..0 and y 0..1 with z 0, rotated into
     * the facing, then merged with optimize.
     */
    private static VoxelShape makeClusterMiddleShape(Direction facing) {
        VoxelShape shape = Shapes.empty();
        for (int localX = -1; localX <= 0; localX++) {
            for (int localY = 0; localY <= 1; localY++) {
                BlockPos offset = SmartVectorThrusterBlockEntity.rotateBlockOffsetByFacing(localX, localY, 0, facing);
                shape = Shapes.or(shape, Shapes.block().move(offset.getX(), offset.getY(), offset.getZ()));
            }
        }
        return shape.optimize();
    }

    static VoxelShape clusterShapeFor(Direction facing) {
        return switch (facing) {
            case NORTH -> CLUSTER_SHAPE_NORTH;
            case SOUTH -> CLUSTER_SHAPE_SOUTH;
            case WEST -> CLUSTER_SHAPE_WEST;
            case EAST -> CLUSTER_SHAPE_EAST;
            case UP -> CLUSTER_SHAPE_UP;
            case DOWN -> CLUSTER_SHAPE_DOWN;
        };
    }

    /**
     * Same four cells as the middle shape, but each one uses the full rotated single-block outline
     * instead of a cube.
     */
    private static VoxelShape makeClusterShape(Direction facing) {
        VoxelShape shape = Shapes.empty();
        for (int localX = -1; localX <= 0; localX++) {
            for (int localY = 0; localY <= 1; localY++) {
                BlockPos offset = SmartVectorThrusterBlockEntity.rotateBlockOffsetByFacing(localX, localY, 0, facing);
                shape = Shapes.or(shape, shapeFor(facing).move(offset.getX(), offset.getY(), offset.getZ()));
            }
        }
        return shape.optimize();
    }

    /**
     * Each base box is rotated and the results are joined. Block.box turns pixel units into block
     * units by dividing by 16.
     */
    private static VoxelShape makeShape(Direction facing) {
        VoxelShape shape = Shapes.empty();
        for (double[] box : NORTH_COLLISION_BOXES) {
            double[] rotated = rotateBox(box, facing);
            shape = Shapes.or(shape, Block.box(
                    rotated[0], rotated[1], rotated[2],
                    rotated[3], rotated[4], rotated[5]
            ));
        }
        return shape.optimize();
    }

    /**
     * Rotates all eight corners and takes their min and max, so the result stays an axis-aligned
     * box with min at most max on each axis.
     */
    private static double[] rotateBox(double[] box, Direction facing) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;

        // The nested loops pick each min/max combination of the box's x, y and z, which gives the
        // eight corners.
        for (int xi = 0; xi < 2; xi++) {
            double x = xi == 0 ? box[0] : box[3];
            for (int yi = 0; yi < 2; yi++) {
                double y = yi == 0 ? box[1] : box[4];
                for (int zi = 0; zi < 2; zi++) {
                    double z = zi == 0 ? box[2] : box[5];
                    double[] point = rotatePoint(x, y, z, facing);
                    minX = Math.min(minX, point[0]);
                    minY = Math.min(minY, point[1]);
                    minZ = Math.min(minZ, point[2]);
                    maxX = Math.max(maxX, point[0]);
                    maxY = Math.max(maxY, point[1]);
                    maxZ = Math.max(maxZ, point[2]);
                }
            }
        }

        return new double[]{minX, minY, minZ, maxX, maxY, maxZ};
    }

    /**
     * Quarter or half turns about the block centre (8,8,8) in pixels. NORTH falls into the default
     * case and keeps the point as it is.
     */
    private static double[] rotatePoint(double x, double y, double z, Direction facing) {
        double cx = x - 8.0D;
        double cy = y - 8.0D;
        double cz = z - 8.0D;
        double rx = cx;
        double ry = cy;
        double rz = cz;

        // Example for UP: ry=-cz and rz=cy, so the point (8,8,-16) has cz=-24 and becomes
        // (8,32,8).
        switch (facing) {
            case SOUTH -> {
                rx = -cx;
                rz = -cz;
            }
            case WEST -> {
                rx = cz;
                rz = -cx;
            }
            case EAST -> {
                rx = -cz;
                rz = cx;
            }
            case UP -> {
                ry = -cz;
                rz = cy;
            }
            case DOWN -> {
                ry = cz;
                rz = -cy;
            }
            default -> {
            }
        }

        // The centre offset is added back, so the result is in block-local pixel coordinates
        // again.
        return new double[]{rx + 8.0D, ry + 8.0D, rz + 8.0D};
    }

    /**
     * Opens a menu only on the server for a real server player. Both sides report SUCCESS, so the
     * client shows the hand swing.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            // Open the cluster controller's menu, even when a member part is used.
            if (level.getBlockEntity(pos) instanceof SmartVectorThrusterBlockEntity be) {
                // getClusterControllerOrSelf means a lone block opens its own menu.
                sp.openMenu(be.getClusterControllerOrSelf());
            }
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Checks the held item in order: empty hand, bucket, dye, then nozzle. Any other item skips
     * the block's own click handling.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        // An empty hand falls through to useWithoutItem, which opens the menu.
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Buckets are consumed here so they do not act on the block.
        if (stack.getItem() instanceof BucketItem) {
            // CONSUME ends the click, so a bucket cannot fill or empty against this block.
            return ItemInteractionResult.CONSUME;
        }
        // Dye sets the flame colour once for the whole cluster, on the controller. The dye stack
        // is not shrunk.
        if (stack.getItem() instanceof DyeItem dyeItem) {
            if (!level.isClientSide && level.getBlockEntity(pos) instanceof SmartVectorThrusterBlockEntity be) {
                SmartVectorThrusterBlockEntity master = be.getClusterControllerOrSelf();
                // Stores the dye's firework colour value, then marks the entity changed and syncs
                // it so clients render the new colour.
                master.flameColor = dyeItem.getDyeColor().getFireworkColor();
                master.setChanged();
                master.syncToClient();
            }
            // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // Nozzle upgrade: one nozzle per interaction, installed on the next
        // part of the cluster that still lacks one.
        var nozzleItem = PlatformHooks.SMART_VECTOR_THRUSTER_NOZZLE_ITEM;
        // The nozzle item may be unregistered (null), and then this branch never runs.
        if (nozzleItem != null && stack.is(nozzleItem)) {
            if (!level.isClientSide && level.getBlockEntity(pos) instanceof SmartVectorThrusterBlockEntity be) {
                // The controller picks which cluster part gets the nozzle, so clicking any member
                // puts nozzles on the same cluster.
                SmartVectorThrusterBlockEntity target = be.getClusterControllerOrSelf().nextNozzleInstallationTarget();
                if (target == null) {
                    // When every part already has a nozzle, the click is consumed, the item is
                    // kept and nothing changes.
                    return ItemInteractionResult.sidedSuccess(false);
                }
                target.hasNozzle = true;
                target.setChanged();
                target.syncToClient();
                // Apply the new nozzle to the cluster right away.
                target.refreshClusterNow();
                // Creative players keep the nozzle item. Others lose one from the stack.
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1);
                }
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // Other items skip the block's default click, so holding them does not open the menu.
        return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SmartVectorThrusterBlockEntity(pos, state);
    }

    /**
     * Returns a ticker for every type and world. Non-thruster entities are ignored through
     * instanceof.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client tick goes through PlatformHooks and the server tick runs serverTick on the
        // block entity.
        return (lvl, pos, st, be) -> {
            if (be instanceof SmartVectorThrusterBlockEntity svt) {
                if (lvl.isClientSide) {
                    PlatformHooks.tickSmartVectorThrusterClient(svt);
                } else {
                    svt.serverTick();
                }
            }
        };
    }
}
