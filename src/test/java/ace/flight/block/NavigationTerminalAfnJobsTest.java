package ace.flight.block;

import static ace.flight.neoforge.client.ScreenTests.place;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.host.FlightHost;
import ace.flight.navigation.NavigationProfileCodec;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileDefinition.AfnChannel;
import ace.flight.navigation.NavigationProfileDefinition.AfnValueKind;
import ace.flight.navigation.NavigationProfileDefinition.AfnVariableReference;
import ace.flight.navigation.NavigationProfileDefinition.AttitudeControl;
import ace.flight.navigation.NavigationProfileDefinition.DirectFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.EndBehavior;
import ace.flight.navigation.NavigationProfileDefinition.FixedAngle;
import ace.flight.navigation.NavigationProfileDefinition.PathEntry;
import ace.flight.navigation.NavigationProfileDefinition.Waypoint;
import ace.flight.navigation.NavigationProfileDefinition.WaypointRoute;
import ace.flight.navigation.NavigationTaskBlockReason;
import ace.flight.navigation.NavigationTaskPhase;
import ace.flight.navigation.NavigationTaskSnapshot;
import ace.flight.platform.PlatformHooks;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A terminal route that reads an AFN channel, from the start in the stand-in host. */
class NavigationTerminalAfnJobsTest {
    private static FlightHost host;
    private static ServerLevel level;

    private ServerSubLevel body;
    private FlightControlComputerBlockEntity computer;

    @BeforeAll
    static void boot() throws Exception {
        host = FlightHost.shared();
        level = host.level();
    }

    /**
     * A working computer on a body with both velocity couplers and a terminal linked to it; the
     * terminal holds a route whose waypoint takes its x from the scalar AFN channel "x".
     */
    private NavigationTerminalBlockEntity terminal() {
        body = (ServerSubLevel) SubLevelContainer.getContainer(level).allocateNewSubLevel(new Pose3d());
        BlockPos plot = body.getPlot().getCenterBlock().offset(-8, -8, -8);
        body.getSelfMassTracker().addBlockMass(level, level.getBlockState(plot.offset(8, 8, 8)), plot.offset(8, 8, 8),
                10.0, new Vec3(1.0, 1.0, 1.0));
        computer = place(plot.offset(2, 2, 2), "flight_control_computer");
        computer.setWorking(true);
        place(plot.offset(2, 2, 4), "velocity_coupler");
        place(plot.offset(2, 2, 6), "angular_velocity_coupler");
        NavigationTerminalBlockEntity terminal = place(plot.offset(2, 2, 8), "navigation_terminal");
        for (int z = 4; z <= 8; z += 2) computer.linkController(plot.offset(2, 2, z));

        AfnFrequencyAddress.Part side = new AfnFrequencyAddress.Part("minecraft:stone", CustomData.EMPTY, false,
                Optional.empty());
        FixedAngle zero = new FixedAngle(0.0);
        PathEntry path = new PathEntry(new Waypoint(0.0, 10.0, plot.getZ()), zero, zero, zero, 15, 15,
                Optional.of(new AfnVariableReference("x")), Optional.empty(), Optional.empty(),
                DirectFlightPreset.INSTANCE, Optional.empty(), AttitudeControl.CUSTOM);
        CompoundTag data = new CompoundTag();
        data.put(NavigationProfileHolderBlockEntity.PROFILE_DATA_KEY, NavigationProfileCodec.encode(
                new NavigationProfileDefinition(NavigationProfileDefinition.WAYPOINT_ROUTE_V2, UUID.randomUUID(), 0L,
                        null, null, new WaypointRoute(List.of(path), ResourceLocation.withDefaultNamespace("overworld"),
                                EndBehavior.RELEASE_CONTROL, false, Optional.empty(),
                                List.of(new AfnChannel("x", AfnValueKind.SCALAR,
                                        new AfnFrequencyAddress(side, side)))))));
        ItemStack profile = new ItemStack(PlatformHooks.NAVIGATION_PROFILE_ITEM);
        profile.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        terminal.insertProfile(host.player(), profile);
        tick();
        return terminal;
    }

    /** One server tick after a physics step, so the computer's vehicle state stays fresh. */
    private void tick() {
        computer.sable$physicsTick(body, RigidBodyHandle.of(body), 0.05);
        host.server().tickServer();
    }

    /** Turning the terminal on starts its task. */
    private NavigationTaskSnapshot start(NavigationTerminalBlockEntity terminal) {
        terminal.setDefaultEnabled(terminal.getConfigRevision(), true);
        tick();
        return terminal.getTaskSnapshot();
    }

    @Test
    void withoutAfnTheRouteIsBlockedAtOnce() {
        NavigationTaskSnapshot blocked = start(terminal());
        assertEquals(NavigationTaskPhase.BLOCKED, blocked.phase());
        assertEquals(NavigationTaskBlockReason.AFN_INPUT_UNAVAILABLE, blocked.blockReason());
        assertEquals("afn_not_installed", blocked.detail());
    }
}
