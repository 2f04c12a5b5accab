/*
 * Wraps another PressureSampler. Pressure and density lookups are forwarded and recorded,
 * velocities are shifted by the configured wind, and coefficients and plate forces pass straight
 * through. The recorded samples keep the order they were first seen in and drop exact repeats, so
 * a snapshot lists each distinct lookup once.
 */
package ace.flight.physics;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.joml.Vector3d;

/**
 * Wind tunnel: the given air with a uniform wind blowing through it. Every air sample served is
 * remembered once, so a joint-solve snapshot can record what the solve saw.
 */
public final class SailAerodynamicEnvironment implements SymmetricSailFlapAllocation.PressureSampler {
    /** Tunnel settings; equal settings make the same environment. */
    public record Settings(Vector3d wind) {
        /**
         * Copies on the way in and on the way out. The record keeps its own Vector3d, so a caller
         * changing its wind vector cannot change the settings or their equality.
         */
        public Settings { wind = new Vector3d(wind); }
        @Override public Vector3d wind() { return new Vector3d(wind); }
    }

    /** One served sample: plate pressure, or integrated-sail density when integrated. */
    public record AirSample(Vector3d point, boolean integrated, double value) {}

    private final SymmetricSailFlapAllocation.PressureSampler air;
    private final Settings settings;
    /**
     * Records compare by their components, so asking for the same point again with the same value
     * is stored once. The set keeps first-seen order.
     */
    private final Set<AirSample> samples = new LinkedHashSet<>();

    public SailAerodynamicEnvironment(SymmetricSailFlapAllocation.PressureSampler air, Settings settings) {
        this.air = air;
        this.settings = settings;
    }

    public Settings settings() { return settings; }

    /**
     * A copy, so later lookups do not show in a list that was already returned.
     */
    public List<AirSample> samples() { return List.copyOf(samples); }

    @Override public double getPressure(double x, double y, double z) {
        double value = air.getPressure(x, y, z);
        // The stored value is exactly the one returned to the solve.
        samples.add(new AirSample(new Vector3d(x, y, z), false, value));
        return value;
    }

    @Override public double integratedDensity(double x, double y, double z) {
        double value = air.integratedDensity(x, y, z);
        samples.add(new AirSample(new Vector3d(x, y, z), true, value));
        return value;
    }

    @Override public double integratedCoefficient(IntegratedFlapAerodynamics sail) {
        return air.integratedCoefficient(sail);
    }

    /** The wind moves the air, so a point at rest meets the air at minus the wind velocity. */
    @Override public Vector3d relativeVelocity(Vector3d point, Vector3d velocity) {
        // The inner result is copied before the wind is subtracted, so the vector it returned is
        // not changed. Example: if the inner sampler returns the velocity unchanged, a body at
        // (10, 0, 0) in a wind of (5, 0, 0) meets air at (5, 0, 0).
        return new Vector3d(air.relativeVelocity(point, velocity)).sub(settings.wind);
    }

    @Override public Vector3d force(SymmetricSailFlapAllocation.Surface surface, Vector3d center,
            Vector3d normal, Vector3d velocity, double pressure) {
        // The force law is the inner sampler's. The wind has already entered through the velocity
        // passed in.
        return air.force(surface, center, normal, velocity, pressure);
    }
}
