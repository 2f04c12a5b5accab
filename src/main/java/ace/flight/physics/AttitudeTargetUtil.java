/*
 * Reads the pose of a sub-level object (its position, orientation, rotation point and scale) by
 * reflection, and uses it to move vectors and points between the world frame and the body or local
 * frame, for both the logical and the render pose. It also finds the sub-level that holds a block,
 * an entity or a ridden vehicle, and projects a position out of a sub-level. It does this by
 * calling methods on a static HELPER object and trying overloads in turn until one returns
 * non-null. The attitude helpers derive pitch, yaw and roll, build a level orientation that keeps
 * yaw, write or clear the target-orientation fields of a FlightControllerState, and turn two
 * quaternions into a rotation-error vector. Reflected methods are cached per class in ClassValue
 * tables, so repeated calls do not rescan a class's methods.
 */
package ace.flight.physics;

import ace.flight.block.CreativeFlightTerminal;
import ace.flight.control.FlightControllerState;
import ace.flight.structure.FlightBodySnapshot;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class AttitudeTargetUtil {
    /**
     * Compared against squared lengths, so it rejects quaternions and vectors whose length is
     * below about 1e-9.
     */
    private static final double MIN_QUATERNION_LENGTH_SQUARED = 1.0e-18;
    /**
     * Per-component threshold used for scale division and for the sine of the half error angle.
     */
    private static final double VECTOR_EPSILON = 1.0e-9;

    private AttitudeTargetUtil() {}

    /**
     * Angles are in degrees, as produced by pitchYawRoll.
     */
    public record AttitudeAngles(double pitch, double yaw, double roll) {}

    /**
     * Returns a normalized copy of the logical pose orientation, and throws when logicalPose() or
     * orientation() is missing or the orientation is not a JOML quaternion.
     */
    public static Quaterniond getOrientation(Object subLevel) throws Exception {
        return getPoseOrientation(getLogicalPose(subLevel), "logicalPose");
    }

    /**
     * Position and rotation are both taken from a single logicalPose() result, so the snapshot
     * describes one pose; the quaternion part is normalized.
     */
    public static LogicalPoseSnapshot getLogicalPoseSnapshot(Object subLevel) throws Exception {
        Object pose = getLogicalPose(subLevel);
        Vector3d position = getPosePosition(pose);
        Quaterniond rotation = getPoseOrientation(pose, "logicalPose");
        return new LogicalPoseSnapshot(
                position.x,
                position.y,
                position.z,
                rotation.x,
                rotation.y,
                rotation.z,
                rotation.w
        );
    }

    public record LogicalPoseSnapshot(
            double x,
            double y,
            double z,
            double qx,
            double qy,
            double qz,
            double qw
    ) {}

    /**
     * Falls back to the logical pose only when renderPose() does not exist, not when calling it
     * throws.
     */
    public static Quaterniond getRenderOrientation(Object subLevel) throws Exception {
        return getPoseOrientation(getRenderPoseOrLogical(subLevel), "renderPose");
    }

    /**
     * Changes the vector in place by calling transformInverse on whatever object the pose's
     * orientation() returns, without the normalized copy that getOrientation makes.
     */
    public static void worldToBody(Object subLevel, Vector3d vector) throws Exception {
        Object orientation = getOrientationObject(subLevel);
        Method transformInverse = orientation.getClass().getMethod("transformInverse", Vector3d.class);
        transformInverse.invoke(orientation, vector);
    }

    public static void bodyToWorld(Object subLevel, Vector3d vector) throws Exception {
        Object orientation = getOrientationObject(subLevel);
        Method transform = orientation.getClass().getMethod("transform", Vector3d.class);
        transform.invoke(orientation, vector);
    }

    /**
     * Works on a copy, so the caller's vector stays unchanged; the same holds for the three
     * methods below.
     */
    public static Vector3d rotateWorldToBody(Object subLevel, Vector3d worldVector) throws Exception {
        Vector3d out = new Vector3d(worldVector);
        worldToBody(subLevel, out);
        return out;
    }

    public static Vector3d rotateBodyToWorld(Object subLevel, Vector3d bodyVector) throws Exception {
        Vector3d out = new Vector3d(bodyVector);
        bodyToWorld(subLevel, out);
        return out;
    }

    public static Vector3d rotateRenderWorldToBody(Object subLevel, Vector3d worldVector) throws Exception {
        Vector3d out = new Vector3d(worldVector);
        getRenderOrientation(subLevel).transformInverse(out);
        return out;
    }

    public static Vector3d rotateRenderBodyToWorld(Object subLevel, Vector3d bodyVector) throws Exception {
        Vector3d out = new Vector3d(bodyVector);
        getRenderOrientation(subLevel).transform(out);
        return out;
    }

    /**
     * Catches every Throwable and returns the origin, so a failed lookup looks the same as a body
     * at (0,0,0); call the strict variant where that difference matters.
     */
    public static Vector3d getLogicalPosition(Object subLevel) {
        try {
            return getLogicalPositionStrict(subLevel);
        } catch (Throwable ignored) {
            return new Vector3d(0.0, 0.0, 0.0);
        }
    }

    /**
     * Strict logical pose position accessor.
     *
     * Unlike getLogicalPosition(), this does not silently return a fake origin.
     */
    public static Vector3d getLogicalPositionStrict(Object subLevel) throws Exception {
        // When FlightBodySnapshot.current returns non-null, its world position takes precedence
        // over the reflected pose.
        FlightBodySnapshot snapshot = FlightBodySnapshot.current(subLevel);
        if (snapshot != null) {
            return snapshot.positionWorld();
        }

        return getPosePosition(getLogicalPose(subLevel));
    }

    /**
     * Does not consult FlightBodySnapshot; on any failure it falls back to getLogicalPosition, so
     * it never throws but may return the origin.
     */
    public static Vector3d getRenderPosition(Object subLevel) {
        try {
            Object pose = getRenderPoseOrLogical(subLevel);
            return getPosePosition(pose);
        } catch (Throwable ignored) {
            return getLogicalPosition(subLevel);
        }
    }

    public static Vector3d localToWorld(Object subLevel, Vector3d localPoint) throws Exception {
        return localToWorld(subLevel, localPoint, false);
    }

    /**
     * Yields the zero vector when the pose has no usable rotationPoint(), though a missing
     * logicalPose() still throws.
     */
    public static Vector3d getLogicalRotationPoint(Object subLevel) throws Exception {
        return getPoseRotationPoint(getLogicalPose(subLevel));
    }

    public static Vector3d worldToLocal(Object subLevel, Vector3d worldPoint) throws Exception {
        return worldToLocal(subLevel, worldPoint, false);
    }

    public static Vector3d worldToRenderLocal(Object subLevel, Vector3d worldPoint) throws Exception {
        return worldToLocal(subLevel, worldPoint, true);
    }

    /**
     * Tries the pose's own inverseTransformPosition first. Otherwise it computes local =
     * inverse-rotate(world - position) / scale + rotationPoint. Example: position (10,0,0),
     * identity orientation, scale 2, rotation point (1,1,1); world (14,0,0) becomes (4,0,0), then
     * (2,0,0), then (3,1,1).
     */
    private static Vector3d worldToLocal(Object subLevel, Vector3d worldPoint, boolean renderPose) throws Exception {
        Object pose = renderPose ? getRenderPoseOrLogical(subLevel) : getLogicalPose(subLevel);

        Vector3d transformed = tryInverseTransformPosition(pose, worldPoint);
        if (transformed != null) {
            return transformed;
        }

        Quaterniond orientation = getPoseOrientation(pose, "logicalPose");
        Vector3d local = new Vector3d(worldPoint).sub(getPosePosition(pose));
        orientation.transformInverse(local);

        // Scale components near zero give 0 in divideByScale instead of an infinite or NaN
        // coordinate.
        Vector3d scale = getPoseScale(pose);
        divideByScale(local, scale);
        local.add(getPoseRotationPoint(pose));
        return local;
    }

    public static Vector3d localToRenderWorld(Object subLevel, Vector3d localPoint) throws Exception {
        return localToWorld(subLevel, localPoint, true);
    }

    /**
     * A CreativeFlightTerminal is replaced by its host block entity before the lookup. On the
     * client, the client-specific overloads are tried first, and the server-style lookup runs as
     * the fallback on either side. Throws IllegalStateException when both find nothing.
     */
    public static Object getContainingSubLevel(Level level, BlockPos pos, BlockEntity blockEntity) throws Exception {
        if (blockEntity instanceof CreativeFlightTerminal creativeTerminal) {
            blockEntity = creativeTerminal.host();
        }

        // The HELPER field is read reflectively on every call; a ClassNotFoundException propagates
        // if the class cannot be loaded.
        Class<?> sableClass = Class.forName("dev.ryanhcode.sable.Sable");
        Object helper = sableClass.getField("HELPER").get(null);

        if (level != null && level.isClientSide) {
            Object clientResult = findContainingClient(helper, level, pos, blockEntity);
            if (clientResult != null) {
                return clientResult;
            }
        }

        Object result = findContainingServer(helper, level, pos, blockEntity);

        if (result != null) {
            return result;
        }

        throw new IllegalStateException("This block is not on a Sub-Level");
    }

    /**
     * Scans the cached getContaining overloads, keeps those with exactly one parameter that
     * accepts the entity's runtime class, and returns the first non-null result after Optional
     * unwrapping. Overloads that throw are skipped, and the order follows getMethods(), which is
     * unspecified.
     */
    public static Object getContainingSubLevel(Entity entity) throws Exception {
        Class<?> sableClass = Class.forName("dev.ryanhcode.sable.Sable");
        Object helper = sableClass.getField("HELPER").get(null);

        for (ContainmentMethod candidate : CONTAINMENT_METHODS.get(helper.getClass()).get("getContaining")) {
            Method method = candidate.method();
            Class<?>[] params = candidate.parameters();
            if (params.length != 1 || !params[0].isAssignableFrom(entity.getClass())) {
                continue;
            }

            try {
                Object result = unwrapOptional(method.invoke(helper, entity));
                if (result != null) {
                    return result;
                }
            } catch (Throwable ignored) {
            }
        }

        throw new IllegalStateException("This entity is not on a Sub-Level");
    }

    /**
     * Requires the entity to be riding something. It first tries a getVehicleSubLevel(Entity)
     * method on the helper if one exists. When that method is absent, returns null or throws, it
     * falls back to the sub-level that contains the vehicle entity itself, which throws if none is
     * found.
     */
    public static Object getVehicleSubLevel(Entity entity) throws Exception {
        if (entity.getVehicle() == null) {
            throw new IllegalStateException("This entity is not riding a vehicle");
        }

        Class<?> sableClass = Class.forName("dev.ryanhcode.sable.Sable");
        Object helper = sableClass.getField("HELPER").get(null);

        try {
            Method method = VEHICLE_CONTAINMENT_METHOD.get(helper.getClass()).orElse(null);
            Object result = method == null ? null : method.invoke(helper, entity);
            result = unwrapOptional(result);

            if (result != null) {
                return result;
            }
        } catch (Throwable ignored) {
        }

        return getContainingSubLevel(entity.getVehicle());
    }

    /**
     * Checks in three steps: identity or equals, then matching non-null getUniqueId() values. Null
     * arguments, two null ids or any reflective failure give false.
     */
    public static boolean sameSubLevel(Object first, Object second) {
        if (first == null || second == null) {
            return false;
        }

        if (first == second || Objects.equals(first, second)) {
            return true;
        }

        try {
            Object firstId = poseAccessor(first.getClass(), "getUniqueId").invoke(first);
            Object secondId = poseAccessor(second.getClass(), "getUniqueId").invoke(second);
            return firstId != null && Objects.equals(firstId, secondId);
        } catch (Throwable ignored) {
        }

        return false;
    }

    /**
     * A null level returns an unchanged copy. Otherwise it tries, in order, the (Level, Vector3dc,
     * Vector3d) overload, the (Level, Vector3dc) overload, and then a scan of every overload of
     * that name. Each result goes through asVector3d, and a null or unrecognized result moves on
     * to the next attempt. Throws when no attempt yields a vector.
     */
    public static Vector3d projectOutOfSubLevel(Level level, Vector3dc position) throws Exception {
        if (level == null) {
            return new Vector3d(position);
        }

        Class<?> sableClass = Class.forName("dev.ryanhcode.sable.Sable");
        Object helper = sableClass.getField("HELPER").get(null);
        Vector3d source = new Vector3d(position);

        try {
            Method exact = helper.getClass().getMethod(
                    "projectOutOfSubLevel",
                    Level.class,
                    Vector3dc.class,
                    Vector3d.class
            );

            // A fresh destination vector is passed, but it is the returned value that gets
            // converted and used.
            Vector3d projected = asVector3d(exact.invoke(helper, level, source, new Vector3d()));
            if (projected != null) {
                return projected;
            }
        } catch (Throwable ignored) {
        }

        try {
            Method exact = helper.getClass().getMethod(
                    "projectOutOfSubLevel",
                    Level.class,
                    Vector3dc.class
            );

            Vector3d projected = asVector3d(exact.invoke(helper, level, source));
            if (projected != null) {
                return projected;
            }
        } catch (Throwable ignored) {
        }

        // The game's own vector type holds the same coordinates, for overloads that take Vec3
        // instead of a JOML vector.
        Vec3 mojangPosition = new Vec3(source.x, source.y, source.z);

        for (Method method : helper.getClass().getMethods()) {
            if (!method.getName().equals("projectOutOfSubLevel")) {
                continue;
            }

            Class<?>[] params = method.getParameterTypes();
            if (params.length < 2 || params.length > 3) {
                continue;
            }

            if (!params[0].isAssignableFrom(level.getClass())) {
                continue;
            }

            Object positionArgument;
            // When a parameter accepts both forms, the JOML vector is chosen.
            if (params[1].isAssignableFrom(source.getClass())) {
                positionArgument = source;
            } else if (params[1].isAssignableFrom(mojangPosition.getClass())) {
                positionArgument = mojangPosition;
            } else {
                continue;
            }

            try {
                Object result;

                if (params.length == 2) {
                    result = method.invoke(helper, level, positionArgument);
                } else {
                    // This continue, though inside the try, skips to the next overload when the
                    // third parameter cannot take a Vector3d destination.
                    if (!params[2].isAssignableFrom(Vector3d.class)) {
                        continue;
                    }

                    result = method.invoke(helper, level, positionArgument, new Vector3d());
                }

                Vector3d projected = asVector3d(result);
                if (projected != null) {
                    return projected;
                }
            } catch (Throwable ignored) {
            }
        }

        throw new IllegalStateException("No compatible Sable projectOutOfSubLevel overload");
    }

    /**
     * Returns a fresh copy for JOML or Vec3 values, and null for anything else, including null.
     */
    private static Vector3d asVector3d(Object value) {
        if (value instanceof Vector3dc vector) {
            return new Vector3d(vector);
        }

        if (value instanceof Vec3 vector) {
            return new Vector3d(vector.x, vector.y, vector.z);
        }

        return null;
    }

    /**
     * The block-entity overload is tried first, and the (Level, Vec3i) overload only when that
     * gave null and a level exists. An exception from either lookup, including a missing overload,
     * abandons both and returns null.
     */
    private static Object findContainingServer(Object helper, Level level, BlockPos pos, BlockEntity blockEntity) {
        try {
            Object result = null;

            if (blockEntity != null) {
                result = helper.getClass()
                        .getMethod("getContaining", BlockEntity.class)
                        .invoke(helper, blockEntity);
            }

            if (result == null && level != null) {
                result = helper.getClass()
                        .getMethod("getContaining", Level.class, Vec3i.class)
                        .invoke(helper, level, pos);
            }

            return unwrapOptional(result);
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * For each cached getContainingClient overload, tries the one-parameter block-entity form and
     * then the two-parameter level-and-position form, each only when the parameter types accept
     * the runtime classes. The caller guarantees a non-null level.
     */
    private static Object findContainingClient(Object helper, Level level, BlockPos pos, BlockEntity blockEntity) {
        for (ContainmentMethod candidate : CONTAINMENT_METHODS.get(helper.getClass()).get("getContainingClient")) {
            Method method = candidate.method();
            Class<?>[] params = candidate.parameters();

            try {
                Object result = null;

                if (blockEntity != null
                        && params.length == 1
                        && params[0].isAssignableFrom(blockEntity.getClass())) {
                    result = method.invoke(helper, blockEntity);
                }

                if (result == null
                        && params.length == 2
                        && params[0].isAssignableFrom(level.getClass())
                        && params[1].isAssignableFrom(pos.getClass())) {
                    result = method.invoke(helper, level, pos);
                }

                // An overload that matches neither shape leaves the result null, so the loop moves
                // on to the next candidate.
                result = unwrapOptional(result);
                if (result != null) {
                    return result;
                }
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    /**
     * Builds a level attitude that keeps the body's heading. It rotates the body-forward axis into
     * the world, drops its vertical part and normalizes it. World up becomes local Y, and the
     * dominant body-forward component decides whether local X or local Z is aligned with that
     * heading; the remaining axis comes from a cross product.
     */
    public static Quaterniond levelOrientationKeepingYaw(
            Object subLevel,
            FlightControllerState state
    ) throws Exception {
        Vector3d bodyForward = new Vector3d(state.bodyForwardX, state.bodyForwardY, state.bodyForwardZ);
        Vector3d forwardWorld = rotateBodyToWorld(subLevel, bodyForward);
        forwardWorld.y = 0.0;

        // When the rotated forward is nearly vertical, its horizontal part vanishes, so the
        // body-frame forward components are used as the heading instead.
        if (forwardWorld.length() < 1.0e-9) {
            forwardWorld.set(state.bodyForwardX, 0.0, state.bodyForwardZ);
        }

        forwardWorld.normalize();

        Vector3d localYWorld = new Vector3d(0.0, 1.0, 0.0);
        Vector3d localXWorld;
        Vector3d localZWorld;

        // Multiplying by the component restores the axis sign. Example: body forward (-1,0,0) with
        // world forward (0,0,-1) gives local X (0,0,1) and local Z = X cross Y = (-1,0,0).
        if (Math.abs(state.bodyForwardX) > 0.5) {
            localXWorld = new Vector3d(forwardWorld).mul(state.bodyForwardX);
            localZWorld = new Vector3d(localXWorld).cross(localYWorld, new Vector3d()).normalize();
        } else {
            localZWorld = new Vector3d(forwardWorld).mul(state.bodyForwardZ);
            localXWorld = new Vector3d(localYWorld).cross(localZWorld, new Vector3d()).normalize();
        }

        // The JOML Matrix3d constructor takes its values column by column, so each local axis
        // expressed in world coordinates becomes one column, and the matrix maps local axes to
        // world directions.
        Matrix3d matrix = new Matrix3d(
                localXWorld.x, localXWorld.y, localXWorld.z,
                localYWorld.x, localYWorld.y, localYWorld.z,
                localZWorld.x, localZWorld.y, localZWorld.z
        );

        Quaterniond target = new Quaterniond();
        // getNormalizedRotation normalizes the columns before extracting the quaternion, so a
        // local axis scaled by a component such as 0.8 still yields a unit rotation.
        matrix.getNormalizedRotation(target);
        return target.normalize();
    }

    /**
     * Pitch is the asin of the world forward's y, and yaw is atan2(x, -z), so forward (0,0,-1) has
     * yaw 0 and (1,0,0) has yaw 90. Example: forward (0, 0.5, -0.866) gives pitch 30 and yaw 0.
     */
    public static AttitudeAngles pitchYawRoll(
            Object subLevel,
            FlightControllerState state
    ) throws Exception {
        Vector3d bodyForward = new Vector3d(state.bodyForwardX, state.bodyForwardY, state.bodyForwardZ);
        Vector3d forward = rotateBodyToWorld(subLevel, bodyForward);
        Vector3d up = rotateBodyToWorld(subLevel, new Vector3d(0.0, 1.0, 0.0));

        double pitch = asinDeg(forward.y);
        double yaw = atan2Deg(forward.x, -forward.z);
        double roll = rollDeg(forward, up);

        return new AttitudeAngles(pitch, yaw, roll);
    }

    /**
     * Validates and normalizes before writing any field, so a near-zero quaternion throws
     * IllegalArgumentException and leaves the state unchanged. A stored target also turns on
     * levelHold.
     */
    public static void setTargetOrientation(
            FlightControllerState state,
            Quaterniond orientation,
            String mode,
            boolean ignoreYawError
    ) {
        Quaterniond target = normalizedTarget(orientation);
        state.targetQx = target.x;
        state.targetQy = target.y;
        state.targetQz = target.z;
        state.targetQw = target.w;
        state.hasTargetOrientation = true;
        state.attitudeTargetMode = mode;
        state.attitudeIgnoreYawError = ignoreYawError;
        state.levelHold = true;
    }

    /**
     * Leaves the stored quaternion components as they are; with hasTargetOrientation false they
     * are no longer treated as a target.
     */
    public static void clearTargetOrientation(FlightControllerState state) {
        state.levelHold = false;
        state.hasTargetOrientation = false;
        state.attitudeTargetMode = "none";
        state.attitudeIgnoreYawError = false;
    }

    /**
     * Rebuilds a normalized quaternion from the four stored components each time it is called.
     */
    public static Quaterniond getTargetOrientation(FlightControllerState state) {
        return new Quaterniond(
                state.targetQx,
                state.targetQy,
                state.targetQz,
                state.targetQw
        ).normalize();
    }

    /**
     * target times conjugate(current) is the world-frame rotation that carries current onto
     * target. It is returned as an axis-angle vector whose length is the angle in radians.
     * Example: target 90 degrees about Y from identity gives qErr (0, 0.7071, 0, 0.7071), angle
     * 2*atan2(0.7071, 0.7071) = pi/2, and result (0, 1.5708, 0).
     */
    public static Vector3d rotationErrorWorld(
            Quaterniond currentOrientation,
            Quaterniond targetOrientation
    ) {
        Quaterniond qErr = new Quaterniond(targetOrientation)
                .mul(new Quaterniond(currentOrientation).conjugate())
                .normalize();

        // q and -q are the same rotation; forcing w >= 0 picks the shorter way round, which keeps
        // the angle at most pi.
        if (qErr.w < 0.0) {
            qErr.x = -qErr.x;
            qErr.y = -qErr.y;
            qErr.z = -qErr.z;
            qErr.w = -qErr.w;
        }

        double sinHalf = Math.sqrt(qErr.x * qErr.x + qErr.y * qErr.y + qErr.z * qErr.z);
        Vector3d rotErrorWorld = new Vector3d();

        // A near-zero vector part means almost no error, so the zero vector is kept rather than
        // dividing by a tiny sine.
        if (sinHalf > VECTOR_EPSILON) {
            double angle = 2.0 * Math.atan2(sinHalf, qErr.w);
            rotErrorWorld.set(
                    qErr.x / sinHalf * angle,
                    qErr.y / sinHalf * angle,
                    qErr.z / sinHalf * angle
            );
        }

        return rotErrorWorld;
    }

    /**
     * Rejects inputs whose squared length is below 1e-18, then returns a normalized copy, leaving
     * the argument untouched.
     */
    private static Quaterniond normalizedTarget(Quaterniond orientation) {
        double lengthSquared = orientation.x * orientation.x
                + orientation.y * orientation.y
                + orientation.z * orientation.z
                + orientation.w * orientation.w;

        if (lengthSquared < MIN_QUATERNION_LENGTH_SQUARED) {
            throw new IllegalArgumentException("target quaternion must be non-zero");
        }

        return new Quaterniond(orientation).normalize();
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Clamping keeps rounding slightly past 1 from turning asin into NaN.
     */
    private static double asinDeg(double value) {
        return Math.toDegrees(Math.asin(clamp(value, -1.0, 1.0)));
    }

    private static double atan2Deg(double y, double x) {
        return Math.toDegrees(Math.atan2(y, x));
    }

    /**
     * Roll is the signed angle about forward between world up and body up, with both projected
     * perpendicular to forward, and the sign then flipped. Example: forward (0,0,-1) and body up
     * (1,0,0) give reference (0,1,0), a cross product of (0,0,-1), sin 1 and cos 0, so the result
     * is -90.
     */
    private static double rollDeg(Vector3d forward, Vector3d up) {
        Vector3d f = new Vector3d(forward);
        if (f.lengthSquared() < MIN_QUATERNION_LENGTH_SQUARED) {
            return 0.0;
        }

        f.normalize();

        Vector3d referenceUp = new Vector3d(0.0, 1.0, 0.0).sub(new Vector3d(f).mul(f.y));
        Vector3d actualUp = new Vector3d(up).sub(new Vector3d(f).mul(up.dot(f)));

        // When forward is vertical, the projected world up vanishes, so roll falls back to the
        // tilt of body up within the X-Y plane.
        if (referenceUp.lengthSquared() < MIN_QUATERNION_LENGTH_SQUARED
                || actualUp.lengthSquared() < MIN_QUATERNION_LENGTH_SQUARED) {
            return atan2Deg(-up.x, up.y);
        }

        referenceUp.normalize();
        actualUp.normalize();

        double sin = f.dot(referenceUp.cross(actualUp, new Vector3d()));
        double cos = clamp(referenceUp.dot(actualUp), -1.0, 1.0);
        return -Math.toDegrees(Math.atan2(sin, cos));
    }

    /**
     * Throws NoSuchMethodException when the class has no public no-argument logicalPose().
     */
    private static Object getLogicalPose(Object subLevel) throws Exception {
        return poseAccessor(subLevel.getClass(), "logicalPose").invoke(subLevel);
    }

    /**
     * Only a missing renderPose() leads to the logical pose; an exception thrown inside
     * renderPose() propagates wrapped by reflection.
     */
    private static Object getRenderPoseOrLogical(Object subLevel) throws Exception {
        try {
            return poseAccessor(subLevel.getClass(), "renderPose").invoke(subLevel);
        } catch (NoSuchMethodException ignored) {
            return getLogicalPose(subLevel);
        }
    }

    private static Object getOrientationObject(Object subLevel) throws Exception {
        Object pose = getLogicalPose(subLevel);
        return poseAccessor(pose.getClass(), "orientation").invoke(pose);
    }

    /**
     * Accepts any Quaterniondc and returns a normalized copy, so callers never change the pose's
     * own object; poseName appears only in the error message.
     */
    private static Quaterniond getPoseOrientation(Object pose, String poseName) throws Exception {
        Object orientation = poseAccessor(pose.getClass(), "orientation").invoke(pose);

        if (orientation instanceof Quaterniond q) {
            return new Quaterniond(q).normalize();
        }

        if (orientation instanceof Quaterniondc q) {
            return new Quaterniond(q).normalize();
        }

        throw new IllegalStateException(poseName + "().orientation() is not Quaterniond");
    }

    /**
     * Returns a copy so callers may change it freely.
     */
    private static Vector3d getPosePosition(Object pose) throws Exception {
        Object posObj = poseAccessor(pose.getClass(), "position").invoke(pose);

        if (posObj instanceof Vector3d v) {
            return new Vector3d(v);
        }

        if (posObj instanceof Vector3dc v) {
            return new Vector3d(v);
        }

        throw new IllegalStateException("pose.position() is not Vector3d");
    }

    /**
     * Tries the pose's own transformPosition first. Otherwise it computes world = rotate((local -
     * rotationPoint) * scale) + position. Example: rotation point (1,1,1), scale 2, identity
     * orientation, position (10,0,0); local (3,1,1) becomes (2,0,0), then (4,0,0), then (14,0,0),
     * which inverts the worldToLocal example.
     */
    private static Vector3d localToWorld(Object subLevel, Vector3d localPoint, boolean renderPose) throws Exception {
        Object pose = renderPose ? getRenderPoseOrLogical(subLevel) : getLogicalPose(subLevel);

        Vector3d transformed = tryTransformPosition(pose, localPoint);
        if (transformed != null) {
            return transformed;
        }

        Quaterniond orientation = getPoseOrientation(pose, renderPose ? "renderPose" : "logicalPose");

        Vector3d world = new Vector3d(localPoint)
                .sub(getPoseRotationPoint(pose))
                .mul(getPoseScale(pose));

        orientation.transform(world);
        world.add(getPosePosition(pose));
        return world;
    }

    private static Vector3d tryTransformPosition(Object pose, Vector3d localPoint) {
        return tryPosePositionMethod(pose, "transformPosition", localPoint);
    }

    private static Vector3d tryInverseTransformPosition(Object pose, Vector3d worldPoint) {
        return tryPosePositionMethod(pose, "inverseTransformPosition", worldPoint);
    }

    /**
     * Keeps the parameter array beside each method so the filters read it without calling
     * getParameterTypes again.
     */
    private record ContainmentMethod(Method method, Class<?>[] parameters) {}

    /**
     * For each helper class, computed lazily once, groups the public getContainingClient and
     * getContaining overloads by name into immutable lists; filtering by argument type happens at
     * call time.
     */
    private static final ClassValue<Map<String, List<ContainmentMethod>>> CONTAINMENT_METHODS = new ClassValue<>() {
        @Override
        protected Map<String, List<ContainmentMethod>> computeValue(Class<?> type) {
            ArrayList<ContainmentMethod> client = new ArrayList<>();
            ArrayList<ContainmentMethod> entity = new ArrayList<>();

            for (Method method : type.getMethods()) {
                if (method.getName().equals("getContainingClient")) {
                    client.add(new ContainmentMethod(method, method.getParameterTypes()));
                } else if (method.getName().equals("getContaining")) {
                    entity.add(new ContainmentMethod(method, method.getParameterTypes()));
                }
            }

            return Map.of(
                    "getContainingClient", List.copyOf(client),
                    "getContaining", List.copyOf(entity)
            );
        }
    };

    /**
     * An Optional lets a missing getVehicleSubLevel be cached as absent, so it is not looked up
     * again.
     */
    private static final ClassValue<Optional<Method>> VEHICLE_CONTAINMENT_METHOD = new ClassValue<>() {
        @Override
        protected Optional<Method> computeValue(Class<?> type) {
            try {
                return Optional.of(type.getMethod("getVehicleSubLevel", Entity.class));
            } catch (NoSuchMethodException ignored) {
                return Optional.empty();
            }
        }
    };

    /**
     * For each class, a concurrent name-to-method map that poseAccessor fills lazily, with misses
     * cached as empty.
     */
    private static final ClassValue<Map<String, Optional<Method>>> POSE_ACCESSORS = new ClassValue<>() {
        @Override
        protected Map<String, Optional<Method>> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };

    /**
     * For each pose class, the two-argument transform overloads that can take Vector3d arguments,
     * computed once.
     */
    private static final ClassValue<Map<String, List<Method>>> POSITION_TRANSFORMS = new ClassValue<>() {
        @Override
        protected Map<String, List<Method>> computeValue(Class<?> type) {
            return Map.of(
                    "transformPosition", findPositionTransforms(type, "transformPosition"),
                    "inverseTransformPosition", findPositionTransforms(type, "inverseTransformPosition")
            );
        }
    };

    /**
     * Resolves only public no-argument methods. A miss is cached, so later calls throw
     * NoSuchMethodException again without another lookup.
     */
    private static Method poseAccessor(Class<?> type, String name) throws NoSuchMethodException {
        Optional<Method> method = POSE_ACCESSORS.get(type).computeIfAbsent(name, key -> {
            try {
                return Optional.of(type.getMethod(key));
            } catch (NoSuchMethodException ignored) {
                return Optional.empty();
            }
        });
        if (method.isEmpty()) {
            throw new NoSuchMethodException(type.getName() + "." + name + "()");
        }
        return method.get();
    }

    /**
     * Keeps public overloads whose two parameters can both receive a Vector3d, such as Vector3dc
     * or Object parameters, and also adds the exact (Vector3d, Vector3d) overload when it exists.
     */
    private static List<Method> findPositionTransforms(Class<?> type, String methodName) {
        List<Method> methods = new ArrayList<>();
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(methodName)) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 2
                    || !params[0].isAssignableFrom(Vector3d.class)
                    || !params[1].isAssignableFrom(Vector3d.class)) {
                continue;
            }
            methods.add(method);
        }
        try {
            methods.add(type.getMethod(methodName, Vector3d.class, Vector3d.class));
        } catch (NoSuchMethodException ignored) {
        }
        return List.copyOf(methods);
    }

    /**
     * An empty Optional becomes null, and values that are not Optionals pass through unchanged.
     */
    private static Object unwrapOptional(Object value) {
        if (value instanceof Optional<?> optional) {
            return optional.orElse(null);
        }

        return value;
    }

    /**
     * Calls each cached overload with a copy of the point and a fresh destination, and returns a
     * copy of the first vector result. Exceptions and non-vector results move on to the next
     * overload; null makes callers use the manual formula.
     */
    private static Vector3d tryPosePositionMethod(Object pose, String methodName, Vector3d point) {
        for (Method method : POSITION_TRANSFORMS.get(pose.getClass()).get(methodName)) {
            try {
                Object result = method.invoke(pose, new Vector3d(point), new Vector3d());
                if (result instanceof Vector3d v) return new Vector3d(v);
                if (result instanceof Vector3dc v) return new Vector3d(v);
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    /**
     * A missing or non-vector rotation point gives the zero vector, so rotation happens about the
     * pose position.
     */
    private static Vector3d getPoseRotationPoint(Object pose) {
        try {
            Object point = poseAccessor(pose.getClass(), "rotationPoint").invoke(pose);
            if (point instanceof Vector3d v) return new Vector3d(v);
            if (point instanceof Vector3dc v) return new Vector3d(v);
        } catch (Throwable ignored) {
        }

        return new Vector3d();
    }

    /**
     * A missing or non-vector scale gives (1,1,1), so the manual transforms leave sizes unchanged.
     */
    private static Vector3d getPoseScale(Object pose) {
        try {
            Object scale = poseAccessor(pose.getClass(), "scale").invoke(pose);
            if (scale instanceof Vector3d v) return new Vector3d(v);
            if (scale instanceof Vector3dc v) return new Vector3d(v);
        } catch (Throwable ignored) {
        }

        return new Vector3d(1.0, 1.0, 1.0);
    }

    /**
     * Components whose scale has magnitude of at most 1e-9 become 0. Example: value (4,2,6) with
     * scale (2,0,3) becomes (2,0,2).
     */
    private static void divideByScale(Vector3d value, Vector3d scale) {
        value.x = Math.abs(scale.x) > VECTOR_EPSILON ? value.x / scale.x : 0.0;
        value.y = Math.abs(scale.y) > VECTOR_EPSILON ? value.y / scale.y : 0.0;
        value.z = Math.abs(scale.z) > VECTOR_EPSILON ? value.z / scale.z : 0.0;
    }
}
