/*
 * Creates, checks, persists and resolves a link from a controller to a seat on a second body.
 * create records both body ids, the seat position, and the seat body's pose in the root body's
 * frame. connected recomputes that pose on every call and compares it with the stored one within
 * fixed angle and distance tolerances. resolve checks only that the seat position still lies on
 * the same body. write and read move a Reference into and out of one compound tag entry.
 */
package ace.flight.compat.weld;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * A seat on another Sable body that is welded to the controller's body. A block offset means
 * nothing across two bodies, so the seat is kept by its body and its position in that body's plot,
 * together with the pose of the seat body relative to the controller's body when the link was
 * made. The weld holds while the two bodies keep that relative pose.
 */
public final class WeldedSeatLink {
    private static final String KEY = "weldedMouseSeat";
    /** Blocks of drift between the bodies before the weld counts as broken. */
    private static final double POSITION_TOLERANCE = 0.05;
    /**
     * One degree, compared in connected against the rotation angle of the drift quaternion.
     */
    private static final double ANGLE_TOLERANCE_RADIANS = Math.toRadians(1.0);

    /** The relative pose is the seat body's orientation and position in the root body's frame. */
    public record Reference(UUID rootBody, UUID seatBody, BlockPos seat,
                            double qx, double qy, double qz, double qw, double x, double y, double z) {
    }

    private WeldedSeatLink() {
    }

    @Nullable
    public static SubLevel bodyAt(Level level, BlockPos pos) {
        // Returns null when the position is not inside any body.
        return Sable.HELPER.getContaining(level, pos);
    }

    /** Null unless controller and seat sit on two different bodies. */
    @Nullable
    public static Reference create(Level level, BlockPos controller, BlockPos seat) {
        SubLevel root = bodyAt(level, controller);
        SubLevel seatBody = bodyAt(level, seat);
        // Both positions must lie on bodies, and the bodies must differ; a seat on the
        // controller's own body returns null.
        if (root == null || seatBody == null || root.getUniqueId().equals(seatBody.getUniqueId())) {
            return null;
        }
        Quaterniond relative = relativeOrientation(root, seatBody);
        Vector3d offset = relativePosition(root, seatBody);
        // immutable() keeps the stored seat from changing if the caller reuses a mutable position.
        return new Reference(root.getUniqueId(), seatBody.getUniqueId(), seat.immutable(),
                relative.x, relative.y, relative.z, relative.w, offset.x, offset.y, offset.z);
    }

    /** The seat's position while its body still holds it, else null. */
    @Nullable
    public static BlockPos resolve(@Nullable Level level, BlockPos controller, Reference reference) {
        if (level == null) {
            return null;
        }
        SubLevel seatBody = bodyAt(level, reference.seat());
        // Only the identity of the seat's body is checked here; drift is left to connected, and
        // the controller argument is not used.
        return seatBody != null && seatBody.getUniqueId().equals(reference.seatBody()) ? reference.seat() : null;
    }

    /** Both bodies are still there and still hold the relative pose of the link. */
    public static boolean connected(Level level, BlockPos controller, Reference reference) {
        SubLevel root = bodyAt(level, controller);
        SubLevel seatBody = bodyAt(level, reference.seat());
        // A body replaced at the same position fails the id check even when its pose matches.
        if (root == null || seatBody == null || !root.getUniqueId().equals(reference.rootBody())
                || !seatBody.getUniqueId().equals(reference.seatBody())) {
            return false;
        }
        Quaterniond linked = new Quaterniond(reference.qx(), reference.qy(), reference.qz(), reference.qw());
        // drift = linked⁻¹ · current is the rotation from the stored relative orientation to the
        // present one; it is the identity when nothing has moved.
        Quaterniond drift = new Quaterniond(linked).conjugate().mul(relativeOrientation(root, seatBody)).normalize();
        // The rotation angle is 2·acos|w|. The absolute value treats q and −q alike, since they
        // are the same rotation, and min keeps rounding from pushing acos above 1. For example, w
        // = 0.99996 gives about 0.0179 rad, just over the one-degree limit of 0.01745 rad.
        double angle = 2.0 * Math.acos(Math.min(1.0, Math.abs(drift.w)));
        return angle <= ANGLE_TOLERANCE_RADIANS
                && relativePosition(root, seatBody).distance(reference.x(), reference.y(), reference.z())
                        <= POSITION_TOLERANCE;
    }

    /** No reference drops a stored one. */
    public static void write(CompoundTag tag, @Nullable Reference reference) {
        if (reference == null) {
            tag.remove(KEY);
            return;
        }
        CompoundTag link = new CompoundTag();
        // Each UUID is stored as two longs, and read rebuilds it from the same keys.
        link.putLong("rootMost", reference.rootBody().getMostSignificantBits());
        link.putLong("rootLeast", reference.rootBody().getLeastSignificantBits());
        link.putLong("seatMost", reference.seatBody().getMostSignificantBits());
        link.putLong("seatLeast", reference.seatBody().getLeastSignificantBits());
        link.putIntArray("seat", new int[] {reference.seat().getX(), reference.seat().getY(), reference.seat().getZ()});
        link.putDouble("qx", reference.qx());
        link.putDouble("qy", reference.qy());
        link.putDouble("qz", reference.qz());
        link.putDouble("qw", reference.qw());
        link.putDouble("x", reference.x());
        link.putDouble("y", reference.y());
        link.putDouble("z", reference.z());
        tag.put(KEY, link);
    }

    /** A missing or malformed entry reads as no link. */
    @Nullable
    public static Reference read(CompoundTag tag) {
        if (!tag.contains(KEY)) {
            return null;
        }
        CompoundTag link = tag.getCompound(KEY);
        int[] seat = link.getIntArray("seat");
        // A missing seat array reads as empty and fails this check; the other fields are not
        // checked and read as 0 when absent.
        if (seat.length != 3) {
            return null;
        }
        return new Reference(new UUID(link.getLong("rootMost"), link.getLong("rootLeast")),
                new UUID(link.getLong("seatMost"), link.getLong("seatLeast")), new BlockPos(seat[0], seat[1], seat[2]),
                link.getDouble("qx"), link.getDouble("qy"), link.getDouble("qz"), link.getDouble("qw"),
                link.getDouble("x"), link.getDouble("y"), link.getDouble("z"));
    }

    private static Quaterniond relativeOrientation(SubLevel root, SubLevel seatBody) {
        // root⁻¹ · seat gives the seat body's orientation in root axes, which stays the same when
        // both bodies rotate together.
        return new Quaterniond(root.logicalPose().orientation()).conjugate()
                .mul(seatBody.logicalPose().orientation()).normalize();
    }

    private static Vector3d relativePosition(SubLevel root, SubLevel seatBody) {
        Vector3d offset = new Vector3d(seatBody.logicalPose().position()).sub(root.logicalPose().position());
        // The world offset between the two body positions is rotated by root⁻¹ into root axes, so
        // it stays constant while both bodies move as one.
        return new Quaterniond(root.logicalPose().orientation()).conjugate().transform(offset);
    }
}
