/*
 * Contract between the flight control computer and a flap bearing: capability and availability
 * flags, link bookkeeping, sampled geometry and angle targets. Many defaults chain together. Angle
 * control follows bearing support, and rotation control follows control availability. The axis,
 * anchor, surfaces and surface count all come from one geometry sample at partial tick 1, so an
 * adapter that implements sampleFCCFlapGeometry gets all four. The link state is taken only from
 * whether a linked computer position is present.
 */
package ace.flight.api;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A flap bearing the flight control computer can link and steer. Angles are in degrees; the link
 * is kept by the flap. Adapters that override only a few members rely on the defaults here.
 */
public interface IFCCFlapBearing {
    /** Fallback target limits, in degrees either side of neutral. */
    double DEFAULT_MAX_ANGLE_DEG = 45.0;

    /**
     * The flap's pose at a partial tick: its angle, rotation axis and anchor (world frame) and the
     * lifting surfaces it turns.
     */
    record FlapGeometry(double angleDeg, Vec3 rotationAxis, Vec3 anchor, List<FlapSurface> surfaces) {
        /**
         * The compact constructor copies the list, so the record cannot be modified and later
         * changes to the caller's list do not reach it; List.copyOf throws on a null list or null
         * elements.
         */
        public FlapGeometry {
            surfaces = List.copyOf(surfaces);
        }
    }

    /** One lifting surface: its centre, unit normal at the current angle, and area in square blocks. */
    record FlapSurface(Vec3 center, Vec3 normal, double area) {
    }

    default boolean isFCCFlapBearingSupported() {
        return true;
    }

    default boolean supportsFCCFlapAngleControl() {
        return isFCCFlapBearingSupported();
    }

    /** Whether the flap's own control mode lets the computer steer it now. */
    default boolean isFCCFlapControlAvailable() {
        return true;
    }

    default boolean isFCCFlapRotationControlAvailable() {
        return isFCCFlapControlAvailable();
    }

    /** Whether the computer still models the flap's native motion while it cannot steer it. */
    default boolean predictsFCCFlapWhenUnavailable() {
        return false;
    }

    /** True when a new target is reached at once rather than by turning towards it. */
    default boolean hasFCCInstantFlapAngleResponse() {
        return false;
    }

    /**
     * With the default limits the allowed target range is -45 to 45 degrees.
     */
    default double getFCCFlapMinTargetAngleDeg() {
        return -DEFAULT_MAX_ANGLE_DEG;
    }

    default double getFCCFlapMaxTargetAngleDeg() {
        return DEFAULT_MAX_ANGLE_DEG;
    }

    void setFCCFlapBearingLinked(BlockPos worldPos, BlockPos computerPos);

    /** Drops the link and tells a loaded owner. */
    void clearFCCFlapBearingLinked();

    /**
     * Linked means the computer position is non-null, so clearing the link has to null that
     * position for this to turn false.
     */
    default boolean isFCCFlapBearingLinked() {
        return getFCCFlapBearingLinkedComputerPos() != null;
    }

    @Nullable
    BlockPos getFCCFlapBearingLinkedComputerPos();

    default boolean isFCCFlapBearingAssembled() {
        return true;
    }

    FlapGeometry sampleFCCFlapGeometry(double partialTick);

    /**
     * Each of these getters takes a fresh full geometry sample, so reading all four costs four
     * samples.
     */
    default Vec3 getFCCFlapRotationAxis() {
        return sampleFCCFlapGeometry(1).rotationAxis();
    }

    default Vec3 getFCCFlapRotationAnchor() {
        return sampleFCCFlapGeometry(1).anchor();
    }

    default List<FlapSurface> getFCCFlapSurfaces() {
        return sampleFCCFlapGeometry(1).surfaces();
    }

    default int getFCCFlapSurfaceCount() {
        return getFCCFlapSurfaces().size();
    }

    double getFCCFlapCurrentAngleDeg();

    /** The angle the flap's own input asks for, ignoring the computer's target. */
    default double getFCCFlapNativeTargetAngleDeg() {
        // Without an override the native target equals the current angle, so the flap counts as
        // already where its own input wants it.
        return getFCCFlapCurrentAngleDeg();
    }

    double getFCCFlapTargetAngleDeg();

    void setFCCFlapTargetAngleDeg(double targetAngleDeg);

    void setFCCFlapControlActive(boolean controlActive);

    boolean isFCCFlapControlActive();

    /**
     * Sail coefficients (0 to 1) by packed local block position for the sails this flap carries;
     * false when the flap took none. Flaps without sails take none.
     */
    default boolean setFCCAssembledSailCoefficients(Map<Long, Double> coefficients) {
        return false;
    }

    /** A sail without a command keeps its full coefficient. */
    default double getFCCAssembledSailCoefficient(long localPos) {
        return 1.0;
    }
}
