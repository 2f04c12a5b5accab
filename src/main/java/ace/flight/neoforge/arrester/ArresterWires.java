/*
 * Runs each armed arrester device's server tick. It builds a box along the wire and records where
 * every other sub-level body's centre of mass sits, in the carrier's frame when the device has
 * one. It latches the first body whose move since the previous tick passes through the box. Each
 * later tick it pushes the latched body against its motion until its speed is spent. The state
 * lives on the device: caught is the held body and lastSeen keeps each body's previous position.
 * So the crossing test only works when tick runs once per server tick.
 */
package ace.flight.neoforge.arrester;

import ace.flight.neoforge.arrester.network.DeviceNetworking;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The arrester wires that catch landing aircraft. Their device block, block entity and menu are
 * registered with the mod's other blocks in FlightBlocksNeoForge; this joins their network and
 * runs the wires. An armed device's wire runs from it span blocks along its facing, moving and
 * turning with a carrier the device stands on; a body other than the device's own whose centre of
 * mass crosses it is caught and braked along its motion, at up to the device's braking
 * deceleration, until it stops. A disarmed device lets go.
 */
public final class ArresterWires {
    /** Seconds per server tick. */
    private static final double TICK = 1.0 / 20.0;

    private ArresterWires() {
    }

    /**
     * Registration here only hands the mod event bus to the device's networking.
     */
    public static void register(IEventBus modEventBus) {
        DeviceNetworking.register(modEventBus);
    }

    /** The device's server tick: catch a body that crossed the wire since the last tick, brake the one held. */
    static void tick(Level level, BlockPos pos, BlockState state, ArresterDeviceBlockEntity device) {
        // Clearing lastSeen when disarmed means a re-armed device never tests a move that started
        // before it was disarmed.
        if (!device.armed()) {
            device.caught = null;
            device.lastSeen.clear();
            return;
        }
        Direction facing = state.getValue(BlockStateProperties.FACING);
        // The cast means the tick only runs server side; with no container nothing changes, and a
        // held body stays held.
        ServerSubLevelContainer container = SubLevelContainer.getContainer((ServerLevel) level);
        if (container == null) {
            return;
        }
        // The box joins the centres of the first and the last wire block and is then grown by half
        // a block on every side, so it covers whole blocks. For example, facing east from x = 0
        // with span 3, the centres are at 1.5 and 3.5, and the box runs from 1.0 to 4.0, covering
        // blocks 1 to 3.
        AABB wire = new AABB(Vec3.atCenterOf(pos.relative(facing)), Vec3.atCenterOf(pos.relative(facing,
                device.span()))).inflate(0.5);
        // The box is built from the device's own position, so the body positions must be put into
        // the same frame: the carrier's plot if there is one, the world otherwise (null).
        SubLevel carrier = Sable.HELPER.getContaining(level, pos);
        for (ServerSubLevel body : container.getAllSubLevels()) {
            Vector3dc centerOfMass = body.getMassTracker().getCenterOfMass();
            // Skipping the carrier keeps the device from catching the ship it stands on; a body
            // without a centre of mass gets no lastSeen entry.
            if (body == carrier || centerOfMass == null) {
                continue;
            }
            // Where the centre of mass is beside the wire: in the world, or through a carrier's pose in its plot.
            Vector3d now = body.logicalPose().transformPosition(new Vector3d(centerOfMass));
            if (carrier != null) {
                carrier.logicalPose().inverseTransformPosition(now, now);
            }
            // put returns the previous position, so a body seen for the first time has no before
            // and cannot be caught on that tick.
            Vector3d before = device.lastSeen.put(body, now);
            // Only one body is held at a time, but positions keep updating while one is held, so a
            // later catch tests fresh motion.
            if (device.caught == null && before != null && crosses(wire, before, now)) {
                device.caught = body;
            }
        }
        // If no handle is obtained for the held body, the hold is dropped and nothing is braked.
        RigidBodyHandle handle = device.caught == null ? null : RigidBodyHandle.of(device.caught);
        if (handle == null) {
            device.caught = null;
            return;
        }
        Vector3d velocity = handle.getLinearVelocity(new Vector3d());
        double speed = velocity.length();
        // change is the speed removed this tick, capped at the current speed. With braking 40 and
        // speed 10, change is 40 / 20 = 2, so without other forces the body stops after 5 ticks.
        double change = Math.min(speed, device.braking() * TICK);
        // The guard avoids dividing by zero. Scaling the velocity by -change * mass / speed gives
        // a vector of length change * mass against the motion, which is the momentum to remove;
        // the angular part is zero.
        if (speed > 0.0) {
            // Sable takes the impulse in the caught body's axes.
            handle.applyLinearAndAngularImpulse(device.caught.logicalPose().orientation().transformInverse(
                    velocity.mul(-change * device.caught.getMassTracker().getMass() / speed)),
                    new Vector3d(), true);
        }
        // speed was taken before velocity was scaled, so this releases the body once this tick's
        // braking removed all of its remaining speed.
        if (change >= speed) {
            device.caught = null;
        }
    }

    /** Whether the straight path from one point to the other passes through the box. */
    private static boolean crosses(AABB box, Vector3d from, Vector3d to) {
        // Slab test on the segment from + t * (to - from), with t in [0, 1]: each axis narrows
        // [enter, leave]. For example, box x 1 to 4 and x moving 0 to 5 gives t 0.2 to 0.8. A path
        // that only touches an edge still counts, because the test uses <=.
        double[] min = { box.minX, box.minY, box.minZ };
        double[] max = { box.maxX, box.maxY, box.maxZ };
        double enter = 0.0;
        double leave = 1.0;
        for (int axis = 0; axis < 3; axis++) {
            double start = from.get(axis);
            double delta = to.get(axis) - start;
            // A zero delta would divide by zero; a path that does not move along this axis can
            // only hit if it already lies within the box's range there.
            if (delta == 0.0) {
                if (start < min[axis] || start > max[axis]) {
                    return false;
                }
                continue;
            }
            double first = (min[axis] - start) / delta;
            double second = (max[axis] - start) / delta;
            enter = Math.max(enter, Math.min(first, second));
            leave = Math.min(leave, Math.max(first, second));
        }
        return enter <= leave;
    }
}
