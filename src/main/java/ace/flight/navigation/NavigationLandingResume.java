/*
 * Keeps what a route publication was planned against: the binding, the vehicle sample, the
 * computer and its position, the landing settings and the publish time. rejection compares a fresh
 * set of the same values with these. The checks run in a fixed order and the first failure names
 * the reason, so only "none" allows the resume.
 */
package ace.flight.navigation;

import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * The last route publication a terminal made under its lease. When the lease is lost to a stale
 * token and won back at once, the route follower may resume its landing (or orbit) from this
 * checkpoint instead of planning it again, provided nothing it was planned against has changed.
 */
public record NavigationLandingResume(NavigationRouteBinding binding, NavigationVehicleStateSnapshot vehicle,
        long computerPosition, long publishedNanos, Configuration configuration, NavigationComputer computer,
        @Nullable UUID planningSession) {
    /** A checkpoint older than this is not resumed. */
    static final long MAX_AGE_NANOS = 2_000_000_000L;
    /** Physics time the craft may have flown on since the checkpoint's sample. */
    static final double MAX_PHYSICS_GAP_SECONDS = 1.0;

    /** The computer's fixed-wing landing settings the plan depends on; all zero when not a fixed wing. */
    public record Configuration(boolean fixedWing, int takeoffHeight, int approachHeight, int glideDegrees,
            int stabilizationDistance, int landingPitchDegrees) {
    }

    /**
     * A null settings means not a fixed wing and maps to all zeros, so every non-fixed-wing
     * configuration compares equal to every other.
     */
    public static Configuration configuration(@Nullable FixedWingGuidance.Settings settings) {
        return settings == null
                ? new Configuration(false, 0, 0, 0, 0, 0)
                : new Configuration(true, settings.takeoffHeight(), settings.approachHeight(),
                        settings.glideDegrees(), settings.stabilizationDistance(), settings.landingPitchDegrees());
    }

    /** "none" when the checkpoint may be resumed, otherwise the first reason it may not. */
    public String rejection(NavigationRouteBinding binding, NavigationVehicleStateSnapshot vehicle,
            long computerPosition, long nowNanos, Configuration configuration, NavigationComputer computer) {
        // The computer is compared by reference, so a different computer object at the same
        // position still counts as changed.
        if (computerPosition != this.computerPosition || computer != this.computer) {
            return "computer_changed";
        }
        if (!this.binding.sameLeaseContractAs(binding)) {
            return "binding_changed";
        }
        if (!this.configuration.equals(configuration)) {
            return "configuration_changed";
        }
        // An unavailable sample is rejected even when its structure and dimension ids match the
        // checkpoint.
        if (!vehicle.available() || !Objects.equals(vehicle.structureId(), this.vehicle.structureId())
                || !Objects.equals(vehicle.dimensionId(), this.vehicle.dimensionId())) {
            return "vehicle_changed";
        }
        // This is wall-clock age in System.nanoTime units. For example, a checkpoint published at
        // t and checked at t + 2.5e9 is expired, while t + 1.5e9 passes.
        if (nowNanos - publishedNanos > MAX_AGE_NANOS) {
            return "expired";
        }
        double gap = vehicle.physicsTimeSeconds() - this.vehicle.physicsTimeSeconds();
        // Negating the range test makes a NaN gap fail too. A negative gap, or one over a second,
        // is rejected: a gap of 0.4 passes and 1.2 fails.
        if (!(gap >= 0.0 && gap <= MAX_PHYSICS_GAP_SECONDS)) {
            return "physical_gap";
        }
        return "none";
    }
}
