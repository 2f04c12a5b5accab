/*
 * Exercises the smart vector thruster end to end through the shared FlightHost server, level and
 * player. Blocks are placed, used and broken by that player as in play, then checked through block
 * states, block entities, dropped items, the client's sound manager and save tags. The three
 * static fields are filled once by boot and shared by every test, so each test builds at its own
 * coordinates and puts back any game rule or creative flag it changes. Engines and clusters settle
 * only when their block entities tick, so tests tick the level or the server between acting and
 * checking.
 */
package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.api.IFCCThruster;
import ace.flight.block.SmartVectorThrusterBlock.ClusterRenderRole;
import ace.flight.control.ActuatorControlMode;
import ace.flight.host.FlightHost;
import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.neoforge.FlightGameRules;
import ace.flight.platform.PlatformHooks;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmartVectorThrusterTest {
    /**
     * Passed to the update-tag, load and save calls in the save-and-load test; it overrides
     * nothing.
     */
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
    };
    /**
     * Shared by every test and set only in boot; tests never reassign them.
     */
    private static FlightHost host;
    private static ServerLevel level;
    private static ServerPlayer player;

    @BeforeAll
    static void boot() throws Exception {
        host = FlightHost.shared();
        level = host.level();
        player = host.player();
    }

    static BlockItem item(String name) {
        // Looks the item up under the mod's namespace; the cast throws if the registered item is
        // not a BlockItem.
        return (BlockItem) BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID, name));
    }

    /** The player, standing beside pos and looking along look, places the item into pos: the server's verdict. */
    static InteractionResult place(String name, BlockPos pos, Direction look) {
        // The player stands at the centre of the target cell, so the aim set below decides the
        // placement direction.
        player.setPos(Vec3.atCenterOf(pos));
        // Pitch follows the look's vertical step: DOWN (step -1) gives 90, UP gives -90, and a
        // horizontal look gives 0.
        player.setXRot(90.0F * -look.getStepY());
        // Yaw comes from atan2(-x, z) of the look, so SOUTH (0, 0, 1) gives 0 and EAST (1, 0, 0)
        // gives -90; vertical looks keep yaw 0.
        player.setYRot(look.getAxis() == Direction.Axis.Y ? 0.0F : (float) Math.toDegrees(Math.atan2(-look.getStepX(),
                look.getStepZ())));
        // The click below uses the main-hand stack, so this relies on slot 0 being the selected
        // slot.
        player.getInventory().setItem(0, new ItemStack(item(name), 64));
        Direction face = look.getOpposite();
        // against is the neighbour of pos in the look direction, and face points from it back to
        // pos. For a DOWN look, face is UP and against is the block below pos, so clicking its top
        // face places into pos.
        BlockPos against = pos.relative(face.getOpposite());
        return player.gameMode.useItemOn(player, level, player.getItemInHand(InteractionHand.MAIN_HAND),
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(against), face, against, false));
    }

    static SmartVectorThrusterBlockEntity thruster(BlockPos pos) {
        // Returns null if no block entity is there, and throws if one of another type is.
        return (SmartVectorThrusterBlockEntity) level.getBlockEntity(pos);
    }

    static InteractionResult use(ItemStack stack, BlockPos pos) {
        // Unlike place, this clicks the top face of pos itself with the given stack, so the block
        // at pos reacts to the item instead of a new block going beside it.
        return player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** Four up-facing thrusters at the 2x2 whose controller corner is controller; the cluster forms on their tick. */
    static List<BlockPos> placeCluster(BlockPos controller) {
        // The first cell is the controller corner; the dye test later takes getFirst() as the
        // controller.
        List<BlockPos> cells = SmartVectorThrusterBlockEntity.clusterCells(controller, Direction.UP);
        // Looking down makes each thruster face UP, as the first test shows.
        cells.forEach(cell -> place("smart_vector_thruster", cell, Direction.DOWN));
        // Placing alone does not join the four engines; a tick does.
        level.tickBlockEntities();
        return cells;
    }

    @AfterEach
    void emptyHand() {
        // Clears the stack that place or use left in slot 0, so the next test starts with an empty
        // hand.
        player.getInventory().setItem(0, ItemStack.EMPTY);
    }

    static void setCreative(boolean creative) {
        // The creative test checks that breaking with this flag set drops nothing;
        // setCreative(false) brings back survival breaking, which drops items.
        player.getAbilities().instabuild = creative;
    }

    @Test
    void placingFillsTheExtensionCellsAlongTheThrustAxisAndBreakingRemovesThem() {
        BlockPos pos = new BlockPos(100, 70, 100);
        // CONSUME is the server's verdict for a successful placement here.
        assertEquals(InteractionResult.CONSUME, place("smart_vector_thruster", pos, Direction.DOWN));

        BlockState state = level.getBlockState(pos);
        assertEquals(Direction.UP, state.getValue(SmartVectorThrusterBlock.FACING));
        assertTrue(state.getValue(SmartVectorThrusterBlock.FULL_COLLISION));
        // Segments 0, 1 and 2 sit one cell below the engine and one and two cells above it along
        // the thrust axis.
        int[] offsets = {-1, 1, 2};
        for (int segment = 0; segment < 3; segment++) {
            BlockState cell = level.getBlockState(pos.relative(Direction.UP, offsets[segment]));
            assertSame(PlatformHooks.SMART_VECTOR_ENGINE_EXTENSION_BLOCK, cell.getBlock());
            assertEquals(segment, cell.getValue(SmartVectorEngineExtensionBlock.SEGMENT));
            assertEquals(pos,
                    SmartVectorEngineExtensionBlock.ownerPos(pos.relative(Direction.UP, offsets[segment]), cell));
        }
        // The outline spans the four cells, seen the same from the thruster and from an extension.
        assertEquals(new AABB(0, -1, 0, 1, 3, 1), state.getShape(level, pos).bounds());
        // The same four-cell box seen from the extension one cell up starts two cells below it and
        // ends two above.
        assertEquals(new AABB(0, -2, 0, 1, 2, 1),
                level.getBlockState(pos.relative(Direction.UP)).getShape(level, pos.relative(Direction.UP)).bounds());

        // Breaking an extension in survival breaks its engine, refunding its nozzle, and the engine takes every
        // extension with it.
        use(new ItemStack(PlatformHooks.SMART_VECTOR_THRUSTER_NOZZLE_ITEM), pos);
        // The top extension is broken, not the engine itself.
        player.gameMode.destroyBlock(pos.relative(Direction.UP, 2));
        for (int dy = -1; dy <= 2; dy++) {
            assertTrue(level.getBlockState(pos.relative(Direction.UP, dy)).isAir(), "cell " + dy);
        }
        assertNull(level.getBlockEntity(pos));
        // The refund lands within the engine's own cell box.
        assertSame(PlatformHooks.SMART_VECTOR_THRUSTER_NOZZLE_ITEM,
                level.getEntitiesOfClass(ItemEntity.class, new AABB(pos)).getFirst().getItem().getItem());
    }

    @Test
    void fullCollisionNeedsFreeReservedCellsAndFollowsTheGameRule() {
        BlockPos blocked = new BlockPos(110, 70, 100);
        // Stone in a reserved cell two above the engine makes placement fail, leaving even the
        // engine's own cell empty.
        level.setBlock(blocked.relative(Direction.UP, 2), Blocks.STONE.defaultBlockState(), 3);
        assertEquals(InteractionResult.FAIL, place("smart_vector_thruster", blocked, Direction.DOWN));
        assertTrue(level.getBlockState(blocked).isAir());

        // The rule belongs to the shared level, so the finally block turns it back on for every
        // later test.
        var rule = level.getGameRules().getRule(FlightGameRules.FULL_ENGINE_COLLISION);
        rule.set(false);
        try {
            BlockPos plain = new BlockPos(112, 70, 100);
            place("smart_vector_thruster", plain, Direction.DOWN);
            assertFalse(level.getBlockState(plain).getValue(SmartVectorThrusterBlock.FULL_COLLISION));
            assertTrue(level.getBlockState(plain.relative(Direction.UP)).isAir());
            // With the rule off the engine reserves no cells and its outline is a single block.
            assertEquals(new AABB(0, 0, 0, 1, 1, 1), level.getBlockState(plain).getShape(level, plain).bounds());
        } finally {
            rule.set(true);
        }
        // The small thruster is one cell and never reserves any.
        BlockPos small = new BlockPos(114, 70, 100);
        place("creative_small_smart_vector_thruster", small, Direction.DOWN);
        // The small thruster records its orientation in MOUNT_FACE rather than FACING.
        assertEquals(Direction.UP,
                level.getBlockState(small).getValue(CreativeSmallSmartVectorThrusterBlock.MOUNT_FACE));
        assertTrue(level.getBlockState(small.relative(Direction.UP)).isAir());
    }

    @Test
    void theEngineRefillsAnEmptiedExtensionCellAndFollowsTheRuleOnItsTick() {
        // Far coordinates keep this engine away from the others placed in the shared level.
        BlockPos pos = new BlockPos(-124000, 70, -124000);
        place("smart_vector_thruster", pos, Direction.DOWN);
        BlockPos cell = pos.relative(Direction.UP, 2);
        // removeBlock clears the extension cell directly, outside the survival breaking that takes
        // the engine with it.
        level.removeBlock(cell, false);
        // A full server tick runs the engine's tick, which puts the missing extension back.
        host.server().tickServer();
        assertSame(PlatformHooks.SMART_VECTOR_ENGINE_EXTENSION_BLOCK, level.getBlockState(cell).getBlock());

        var rule = level.getGameRules().getRule(FlightGameRules.FULL_ENGINE_COLLISION);
        rule.set(false);
        try {
            // Turning the rule off while the engine stands makes its next tick clear
            // FULL_COLLISION and remove the extensions.
            host.server().tickServer();
            assertFalse(level.getBlockState(pos).getValue(SmartVectorThrusterBlock.FULL_COLLISION));
            assertTrue(level.getBlockState(cell).isAir());
        } finally {
            rule.set(true);
        }
        // With the rule back on, one tick restores both the flag and the extension cells.
        host.server().tickServer();
        assertTrue(level.getBlockState(pos).getValue(SmartVectorThrusterBlock.FULL_COLLISION));
        assertSame(PlatformHooks.SMART_VECTOR_ENGINE_EXTENSION_BLOCK, level.getBlockState(cell).getBlock());
    }

    @Test
    void theClientKeepsAFiringThrustersRunningSoundAtItsVolumeAndStopsIt() {
        BlockPos pos = new BlockPos(-124016, 70, -124000);
        place("smart_vector_thruster", pos, Direction.DOWN);
        SmartVectorThrusterBlockEntity thruster = thruster(pos);
        // The fields are set directly, which puts the engine in a firing state without a computer.
        thruster.hasNozzle = true;
        thruster.setControlMode(ActuatorControlMode.PLAYER);
        thruster.defaultEnabled = true;
        thruster.soundVolumeScale = 2.5F;
        // The server's tick brings the firing thruster to the client, whose tick starts its sound.
        host.server().tickServer();
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        // getLast takes the most recently started sound, which this tick's start makes the
        // thruster's.
        SoundInstance running = sounds.playing().getLast();
        assertEquals(FlightBlocksNeoForge.SMART_VECTOR_THRUSTER_RUNNING.getId(), running.getLocation());
        // The running sound plays at soundVolumeScale, here 2.5.
        assertEquals(2.5F, running.getVolume());

        thruster.defaultEnabled = false;
        host.server().tickServer();
        assertFalse(sounds.isActive(running), "an inactive thruster is silent");

        thruster.defaultEnabled = true;
        host.server().tickServer();
        // The stopped instance is not reused, so the newly started sound is fetched before the
        // removal check.
        running = sounds.playing().getLast();
        player.gameMode.destroyBlock(pos);
        host.server().tickServer();
        assertFalse(sounds.isActive(running), "a removed thruster is silent");
    }

    @Test
    void fourThrustersMergeIntoOneClusterWithOneController() {
        BlockPos controllerPos = new BlockPos(120, 70, 120);
        List<BlockPos> cells = SmartVectorThrusterBlockEntity.clusterCells(controllerPos, Direction.UP);
        // Only the three non-controller cells are placed at first, so no 2x2 is complete.
        cells.subList(1, 4).forEach(cell -> place("smart_vector_thruster", cell, Direction.DOWN));
        level.tickBlockEntities();
        cells.subList(1, 4).forEach(cell -> assertFalse(thruster(cell).isClustered()));

        // Placing the controller corner completes the square, and the next tick forms the cluster.
        place("smart_vector_thruster", controllerPos, Direction.DOWN);
        level.tickBlockEntities();
        SmartVectorThrusterBlockEntity controller = thruster(controllerPos);
        assertTrue(controller.isClusterController());
        assertEquals(ClusterRenderRole.CONTROLLER,
                level.getBlockState(controllerPos).getValue(SmartVectorThrusterBlock.CLUSTER));
        for (BlockPos cell : cells.subList(1, 4)) {
            assertTrue(thruster(cell).isClusterMember());
            assertSame(controller, thruster(cell).getClusterControllerOrSelf());
            assertEquals(ClusterRenderRole.MEMBER,
                    level.getBlockState(cell).getValue(SmartVectorThrusterBlock.CLUSTER));
            // Every part shows the one cluster outline.
            assertEquals(new AABB(119, 69, 119, 121, 73, 121),
                    level.getBlockState(cell).getShape(level, cell).bounds()
                            .move(cell.getX(), cell.getY(), cell.getZ()));
        }
        // The controller shows the combined capacity of its four engines.
        assertEquals(4 * SmartVectorThrusterBlockEntity.MAX_THRUST, controller.getConfigMaxThrustForDisplay());

        // The computer commands every part; a member's zero leaves the controller's force as it was told.
        controller.hasNozzle = true;
        cells.forEach(cell -> thruster(cell).hasNozzle = true);
        // Only the controller is sent a real command; the members are sent zero vectors.
        cells.forEach(cell -> thruster(cell).commandFCCThrust(cell.equals(controllerPos)
                ? new double[]{0, -8000, 0} : new double[3]));
        level.tickBlockEntities();
        // The controller's force is exactly what it was told, unchanged by the members' zeros.
        assertArrayEquals(new double[]{0, -8000, 0}, controller.allocatedForce, 1e-9);

        // Using a member opens the controller's menu.
        assertEquals(InteractionResult.SUCCESS, use(ItemStack.EMPTY, cells.get(3)));
        SmartVectorThrusterMenu menu = assertInstanceOf(SmartVectorThrusterMenu.class, player.containerMenu);
        assertEquals(controllerPos, menu.getBlockPos());
    }

    @Test
    void dyeRecoloursTheClusterAndTheNozzleItemInstallsNozzlesRefundedWhenBrokenInSurvival() {
        List<BlockPos> cells = placeCluster(new BlockPos(130, 70, 130));
        SmartVectorThrusterBlockEntity controller = thruster(cells.getFirst());

        use(new ItemStack(Items.RED_DYE), cells.get(2));
        // Dyeing a member recolours the controller, storing the dye's firework colour.
        assertEquals(DyeColor.RED.getFireworkColor(), controller.flameColor);
        assertEquals(InteractionResult.CONSUME, use(new ItemStack(Items.BUCKET), cells.get(2)),
                "a bucket is swallowed and opens no menu");

        // Survival play makes each installed nozzle use up one item from the stack.
        setCreative(false);
        ItemStack nozzles = new ItemStack(PlatformHooks.SMART_VECTOR_THRUSTER_NOZZLE_ITEM, 5);
        for (int i = 0; i < 4; i++) {
            // Using the nozzle stack on the same member fits the next part that lacks one, and the
            // controller reports no thrust until all four parts have one.
            assertFalse(controller.hasNozzleForThrust());
            use(nozzles, cells.get(1));
        }
        assertTrue(cells.stream().allMatch(cell -> thruster(cell).hasNozzle));
        assertTrue(controller.hasNozzleForThrust());
        // Four of the five nozzles were used, leaving 1.
        assertEquals(1, nozzles.getCount());
        use(nozzles, cells.get(1));
        assertEquals(1, nozzles.getCount(), "every part has a nozzle, so the item is kept");

        player.gameMode.destroyBlock(cells.get(3));
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(cells.get(3)));
        // A survival break of a member drops its nozzle first, then the thruster block.
        assertEquals(List.of(PlatformHooks.SMART_VECTOR_THRUSTER_NOZZLE_ITEM, item("smart_vector_thruster")),
                drops.stream().map(drop -> drop.getItem().getItem()).toList(), "the nozzle, then the block itself");
        // The rest of the cluster falls apart into single engines.
        for (BlockPos cell : cells.subList(0, 3)) {
            assertFalse(thruster(cell).isClustered());
            assertEquals(ClusterRenderRole.SINGLE,
                    level.getBlockState(cell).getValue(SmartVectorThrusterBlock.CLUSTER));
        }

        // In creative the break drops nothing; finally puts survival back for later tests.
        setCreative(true);
        try {
            player.gameMode.destroyBlock(cells.get(2));
            assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(cells.get(2))).isEmpty());
        } finally {
            setCreative(false);
        }
    }

    @Test
    void theThrusterTicksAndOffersItsThrustCapacityToAComputer() {
        BlockPos pos = new BlockPos(140, 70, 140);
        place("smart_vector_thruster", pos, Direction.DOWN);
        IFCCThruster computerView = thruster(pos);
        // Capacity is 0 until a nozzle is fitted.
        assertEquals(0.0, computerView.getFCCThrustCapacity(), "no nozzle, no thrust");

        use(new ItemStack(PlatformHooks.SMART_VECTOR_THRUSTER_NOZZLE_ITEM), pos);
        // The multiplier scales the capacity: half of MAX_THRUST after the tick.
        thruster(pos).thrustLimitMultiplier = 0.5F;
        level.tickBlockEntities();
        assertEquals(SmartVectorThrusterBlockEntity.MAX_THRUST * 0.5, computerView.getFCCThrustCapacity(), 1e-9);
        // An UP-facing engine pushes along -y, while its exhaust, checked below, points +y.
        assertArrayEquals(new double[]{0, -1, 0}, computerView.getFCCThrustAxis());

        // A command along the axis within capacity is delivered unchanged and marks the engine
        // active and linked.
        computerView.commandFCCThrust(new double[]{0, -1000, 0});
        level.tickBlockEntities();
        SmartVectorThrusterBlockEntity be = thruster(pos);
        assertTrue(be.active);
        assertTrue(computerView.isFCCLinked());
        assertArrayEquals(new double[]{0, -1000, 0}, be.allocatedForce, 1e-9);
        assertArrayEquals(new double[]{0, 1, 0}, be.targetExhaustDirection, 1e-9);

        // Without a renewed command the thruster lets go after the timeout.
        for (long i = 0; i <= SmartVectorThrusterBlockEntity.COMMAND_TIMEOUT_TICKS; i++) {
            level.tickBlockEntities();
        }
        assertFalse(be.active);
        assertFalse(computerView.isFCCLinked());
        assertArrayEquals(new double[3], be.allocatedForce);
    }

    @Test
    void deliveredForceStaysInsideTheConeAndTheCapacity() {
        BlockPos pos = new BlockPos(150, 70, 150);
        place("smart_vector_thruster", pos, Direction.DOWN);
        SmartVectorThrusterBlockEntity be = thruster(pos);
        be.hasNozzle = true;
        // A 30-degree half-angle limits delivered force to a 30-degree cone around the -y thrust
        // axis.
        be.halfAngleDeg = 30.0F;

        // Against the axis nothing; along it capped at the capacity.
        assertArrayEquals(new double[3], be.deliverable(new double[]{0, 500, 0}));
        // A demand of 1e6 along the axis is capped at MAX_THRUST.
        assertArrayEquals(new double[]{0, -SmartVectorThrusterBlockEntity.MAX_THRUST, 0},
                be.deliverable(new double[]{0, -1e6, 0}), 1e-6);
        // 60 degrees off the axis lands on the 30-degree edge, keeping the component along it.
        double[] off = {Math.sin(Math.toRadians(60)) * 100, -Math.cos(Math.toRadians(60)) * 100, 0};
        double[] edge = be.deliverable(off);
        double magnitude = 100 * Math.cos(Math.toRadians(30));
        assertArrayEquals(new double[]{Math.sin(Math.toRadians(30)) * magnitude,
                -Math.cos(Math.toRadians(30)) * magnitude, 0}, edge, 1e-9);

        // A small thruster's cone is the whole hemisphere: force across its axis is delivered as asked.
        BlockPos small = pos.offset(4, 0, 0);
        place("small_smart_vector_thruster", small, Direction.DOWN);
        thruster(small).hasNozzle = true;
        // 20 N wholly across the axis is delivered in full.
        assertArrayEquals(new double[]{20, 0, 0}, thruster(small).deliverable(new double[]{20, 0, 0}), 1e-9);
    }

    @Test
    void playerModeKeepsTheComputerOutAndAModeChangeDropsItsCommand() {
        BlockPos pos = new BlockPos(160, 70, 160);
        place("smart_vector_thruster", pos, Direction.DOWN);
        SmartVectorThrusterBlockEntity be = thruster(pos);
        be.hasNozzle = true;
        be.setControlMode(ActuatorControlMode.PLAYER);
        // In PLAYER mode the computer's command is not applied: after a tick, control is
        // unavailable and the force is zero.
        be.commandFCCThrust(new double[]{0, -100, 0});
        level.tickBlockEntities();
        assertFalse(be.isFCCControlAvailable());
        assertArrayEquals(new double[3], be.allocatedForce);

        // Switching to SMART discards any stored command, so the engine is no longer linked.
        be.setControlMode(ActuatorControlMode.SMART);
        assertFalse(be.isFCCLinked(), "the change of mode dropped the command");
        // A NaN in any component makes the command refused, leaving the engine unlinked.
        be.commandFCCThrust(new double[]{0, -100, Double.NaN});
        assertFalse(be.isFCCLinked(), "a non-finite command is refused");
        // Always enabled gives an undriven SMART engine no thrust, so it is not active (nor heard).
        be.defaultEnabled = true;
        level.tickBlockEntities();
        assertFalse(be.active);
        // Nor is one a computer commands at 0 N.
        be.commandFCCThrust(new double[3]);
        level.tickBlockEntities();
        assertFalse(be.active);
    }

    @Test
    void settingsSurviveSaveAndLoadClampedToTheirRanges() {
        BlockPos pos = new BlockPos(170, 70, 170);
        place("smart_vector_thruster", pos, Direction.DOWN);
        SmartVectorThrusterBlockEntity be = thruster(pos);
        be.flameColor = 0x123456;
        be.hasNozzle = true;
        be.halfAngleDeg = 33.0F;
        be.flameMode = 1;
        be.nozzleRotationSpeedDegPerSec = 400;
        be.soundVolumeScale = 2.5F;
        be.setControlMode(ActuatorControlMode.COMPUTER);
        // The update tag serves as the saved form; a fresh engine at the same position and state
        // loads it, and both must then save identically.
        CompoundTag tag = be.getUpdateTag(REGISTRIES);
        SmartVectorThrusterBlockEntity copy = new SmartVectorThrusterBlockEntity(pos, be.getBlockState());
        copy.loadWithComponents(tag, REGISTRIES);
        assertEquals(be.saveWithoutMetadata(REGISTRIES), copy.saveWithoutMetadata(REGISTRIES));
        assertEquals(ActuatorControlMode.COMPUTER, copy.getControlMode());

        // Each value written next is out of range or invalid, to show how load clamps or falls
        // back.
        tag.putFloat("HalfAngle", 300.0F);
        tag.putFloat("FlameLength", Float.NaN);
        tag.putInt("NozzleRotationSpeed", 1);
        tag.putInt("ControlMode", 9);
        copy.loadWithComponents(tag, REGISTRIES);
        // HalfAngle 300 is clamped to MAX_HALF_ANGLE_DEG; NaN FlameLength falls back to 1.0; speed
        // 1 is raised to MIN_NOZZLE_ROTATION_SPEED; unknown ControlMode 9 becomes SMART.
        assertEquals(SmartVectorThrusterBlockEntity.MAX_HALF_ANGLE_DEG, copy.halfAngleDeg);
        assertEquals(1.0F, copy.flameLengthMultiplier);
        assertEquals(SmartVectorThrusterBlockEntity.MIN_NOZZLE_ROTATION_SPEED, copy.nozzleRotationSpeedDegPerSec);
        assertEquals(ActuatorControlMode.SMART, copy.getControlMode());
    }
}
