package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.host.FlightHost;
import ace.flight.neoforge.client.ScreenTests;
import ace.flight.network.SetIntegratedSailDefaultEnabledPayload;
import ace.flight.network.SetIntegratedSailSettingsPayload;
import ace.flight.physics.IntegratedSailMode;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Integrated sail settings through its menu, from the start in the stand-in host. */
class IntegratedSailJobsTest {
    private static ServerLevel level;
    private static ServerPlayer player;
    private static int next;

    @BeforeAll
    static void boot() throws Exception {
        FlightHost host = FlightHost.shared();
        level = host.level();
        player = host.player();
    }

    private static IntegratedSailBlockEntity place(String id) {
        return place(id, new BlockPos(70000 + 4 * next++, 1, 70000));
    }

    private static IntegratedSailBlockEntity place(String id, BlockPos pos) {
        level.setBlock(pos, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID, id))
                .defaultBlockState(), 3);
        return (IntegratedSailBlockEntity) level.getBlockEntity(pos);
    }

    private static IntegratedSailMenu open(IntegratedSailBlockEntity sail) {
        BlockPos pos = sail.getBlockPos();
        player.setPos(Vec3.atCenterOf(pos));
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        return (IntegratedSailMenu) player.containerMenu;
    }

    private static <T> T wire(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        return codec.decode(buf);
    }

    /** As the networking handlers apply them: only to the open sail menu with the id the client named. */
    private static void send(SetIntegratedSailSettingsPayload sent) {
        SetIntegratedSailSettingsPayload payload = wire(SetIntegratedSailSettingsPayload.STREAM_CODEC, sent);
        if (player.containerMenu instanceof IntegratedSailMenu menu && menu.containerId == payload.containerId()) {
            menu.applySettings(player, payload.defaultEnabled(), payload.mode());
        }
    }

    private static void send(SetIntegratedSailDefaultEnabledPayload sent) {
        SetIntegratedSailDefaultEnabledPayload payload =
                wire(SetIntegratedSailDefaultEnabledPayload.STREAM_CODEC, sent);
        if (player.containerMenu instanceof IntegratedSailMenu menu && menu.containerId == payload.containerId()) {
            menu.applyDefaultEnabled(player, payload.defaultEnabled());
        }
    }

    @Test
    void theComputerOnItsBodyDrivesItAndItLiftsTheBody() {
        ServerSubLevel body = (ServerSubLevel) SubLevelContainer.getContainer(level).allocateNewSubLevel(new Pose3d());
        // The blocks sit low in the plot's centre column, as on a craft flying near the ground.
        BlockPos center = body.getPlot().getCenterBlock();
        BlockPos origin = new BlockPos(center.getX(), 0, center.getZ());
        BlockPos computerPos = origin.offset(4, 4, 4);
        level.setBlock(computerPos, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID,
                "flight_control_computer")).defaultBlockState(), 3);
        FlightControlComputerBlockEntity computer =
                (FlightControlComputerBlockEntity) level.getBlockEntity(computerPos);
        body.getSelfMassTracker().addBlockMass(level, computer.getBlockState(), computerPos, 10.0,
                new Vec3(0.1, 0.1, 0.1));
        BlockPos sailPos = origin.offset(4, 5, 4);
        level.setBlock(sailPos, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID,
                "copycat_integrated_sail_iii")).defaultBlockState(), 3);
        IntegratedSailBlockEntity sail = (IntegratedSailBlockEntity) level.getBlockEntity(sailPos);
        level.tickBlockEntities();
        computer.setWorking(true);
        computer.considerGravity = true;

        // Flying level along -Z at 20 m/s, the computer asks the sail for the lift that holds the body up.
        RigidBodyHandle handle = RigidBodyHandle.of(body);
        handle.applyLinearAndAngularImpulse(new Vector3d(0.0, 0.0, -200.0), new Vector3d(), true);
        computer.sable$physicsTick(body, handle, 0.05);
        assertTrue(sail.isFCCLinked());
        double coefficient = sail.getFCCSailCoefficient();
        assertTrue(coefficient > 0.0 && coefficient < 1.0, "coefficient " + coefficient);

        double before = handle.getLinearVelocity(new Vector3d()).y;
        sail.sable$physicsTick(body, handle, 0.05);
        assertEquals(9.81 * 0.05, handle.getLinearVelocity(new Vector3d()).y - before, 0.05);
    }

    @Test
    void anEarlierMenuOrAPlayerOutOfReachChangesNothing() {
        IntegratedSailBlockEntity sail = place("copycat_integrated_sail_i");
        int stale = open(sail).containerId;
        IntegratedSailMenu menu = open(sail);

        send(new SetIntegratedSailSettingsPayload(stale, false, IntegratedSailMode.SYMMETRIC));
        assertTrue(sail.isDefaultEnabled());
        player.setPos(Vec3.atCenterOf(sail.getBlockPos()).add(new Vec3(9.0, 0.0, 0.0)));
        send(new SetIntegratedSailDefaultEnabledPayload(menu.containerId, false));
        assertTrue(sail.isDefaultEnabled());
        assertEquals(IntegratedSailMode.SAIL, sail.getMode());
    }

    @Test
    void aComputerCommandHoldsOnlyUntilItLapses() {
        IntegratedSailBlockEntity sail = place("copycat_integrated_sail_iii");
        sail.commandFCCSailCoefficient(1.7);
        assertTrue(sail.isFCCLinked());
        assertEquals(1.0, sail.getFCCSailCoefficient());
        sail.commandFCCSailCoefficient(0.25);
        for (long tick = 0; tick <= IntegratedSailBlockEntity.COMMAND_TIMEOUT_TICKS; tick++) {
            level.tickBlockEntities();
        }
        assertFalse(sail.isFCCLinked());
        assertEquals(1.0, sail.getFCCSailCoefficient());
    }

    @Test
    void theModeSetInItsScreenChangesItsForceOnAMovingBody() {
        ServerSubLevelContainer bodies = SubLevelContainer.getContainer(level);
        ServerSubLevel body = (ServerSubLevel) bodies.allocateNewSubLevel(new Pose3d());
        BlockPos center = body.getPlot().getCenterBlock();
        BlockPos origin = new BlockPos(center.getX(), 0, center.getZ());
        IntegratedSailBlockEntity sail = place("copycat_integrated_sail_iii", origin.offset(4, 5, 4));
        // The centre of mass is the sail's, so the sail does not turn the body.
        body.getSelfMassTracker().addBlockMass(level, sail.getBlockState(), sail.getBlockPos(), 1000.0,
                new Vec3(0.001, 0.001, 0.001));
        // Level along -Z at 20 m/s: the cambered sail lifts edge-on, the flat plate does not.
        RigidBodyHandle handle = RigidBodyHandle.of(body);
        handle.applyLinearAndAngularImpulse(new Vector3d(0.0, 0.0, -20000.0), new Vector3d(), true);
        level.getServer().tickServer();
        double sailLift = handle.getLinearVelocity(new Vector3d()).y;

        player.setPos(Vec3.atCenterOf(sail.getBlockPos()));
        Screen screen = ScreenTests.open(sail.getBlockPos(), Screen.class);
        ScreenTests.click(screen, "screen.create_flight_control.integrated_sail.mode.sail");
        double before = handle.getLinearVelocity(new Vector3d()).y;
        ScreenTests.click(screen, "screen.create_flight_control.common.apply");
        level.getServer().tickServer();
        double plateLift = handle.getLinearVelocity(new Vector3d()).y - before;
        bodies.removeSubLevel(body, SubLevelRemovalReason.REMOVED);

        assertTrue(sailLift > 0.05, "sail lift " + sailLift);
        assertTrue(Math.abs(plateLift) < 0.1 * sailLift, "plate lift " + plateLift);
    }
}
