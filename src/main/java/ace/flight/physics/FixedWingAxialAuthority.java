/*
 * Measures how much forward acceleration and braking the force allocator can deliver while holding
 * the reference torque and the reference force across the forward axis. estimate splits the
 * reference force into along-axis and transverse parts. search then asks allocate for the
 * transverse part plus a push along the axis in each direction. capacity accepts a result only if
 * torque and transverse force stay within tolerance, and reads the signed along-axis acceleration.
 * verifiedCapacity applies the same test, or a ground constraint's own test, to a result produced
 * elsewhere, and angleBounds freezes the axes a caller does not own.
 */
package ace.flight.physics;

import ace.flight.navigation.FixedWingAxialBudget;

import java.util.function.Function;

import org.joml.Vector3d;

/** Estimates axial acceleration and braking limits from the force allocator. */
public final class FixedWingAxialAuthority {
    private static final int MAX_REQUESTS_PER_DIRECTION = 6;

    private FixedWingAxialAuthority() {}

    /** Pins every axis that is not owned to its current angle. */
    public static double[][] angleBounds(
            double[] current,
            double[] lower,
            double[] upper,
            boolean[] owned) {
        // Every array must describe the same axes; a length mismatch throws.
        if (current.length != lower.length
                || current.length != upper.length
                || current.length != owned.length) {
            throw new IllegalArgumentException("axial_angle_authority_count");
        }
        // The clones leave the caller's bound arrays unchanged.
        lower = lower.clone();
        upper = upper.clone();
        for (int i = 0; i < current.length; i++) {
            // A pinned axis gets lower equal to upper equal to its current angle, which leaves it
            // no room to move.
            if (!owned[i]) lower[i] = upper[i] = current[i];
        }
        return new double[][] {lower, upper};
    }

    public static FixedWingAxialBudget.Limits estimate(
            double mass,
            Vector3d forward,
            double[] referenceForce,
            double[] referenceTorque,
            double validForceMagnitude,
            Function<double[], AllocationResult> allocate) {
        return estimate(
                mass,
                forward,
                referenceForce,
                referenceTorque,
                validForceMagnitude,
                allocate,
                true);
    }

    public static FixedWingAxialBudget.Limits estimate(
            double mass,
            Vector3d forward,
            double[] referenceForce,
            double[] referenceTorque,
            double validForceMagnitude,
            Function<double[], AllocationResult> allocate,
            boolean axialSearchAllowed) {
        // Unusable mass, direction or force bound returns UNAVAILABLE before the allocator runs.
        if (!Double.isFinite(mass) || mass <= 0.0 || !forward.isFinite()
                || forward.lengthSquared() < 1.0e-12
                || !Double.isFinite(validForceMagnitude) || validForceMagnitude < 0.0) {
            return FixedWingAxialBudget.Limits.UNAVAILABLE;
        }
        Vector3d axis = new Vector3d(forward).normalize();
        double referenceAlong = new Vector3d(referenceForce).dot(axis);
        Vector3d referenceTransverse =
                new Vector3d(referenceForce).fma(-referenceAlong, axis);
        // The search reaches past the reference's own axial force by the valid force bound, with a
        // floor of 1: a bound of 500 and an along-axis reference of -200 give 700.
        double searchMagnitude = Math.max(1.0, validForceMagnitude + Math.abs(referenceAlong));
        if (!Double.isFinite(searchMagnitude) || !referenceTransverse.isFinite()
                || !new Vector3d(referenceTorque).isFinite()) {
            return FixedWingAxialBudget.Limits.UNAVAILABLE;
        }
        double acceleration = search(
                mass,
                axis,
                referenceTransverse,
                referenceTorque,
                referenceAlong,
                searchMagnitude,
                allocate,
                1,
                axialSearchAllowed);
        // Braking runs the same search with sign -1, and both limits come back as nonnegative
        // magnitudes.
        double braking = search(
                mass,
                axis,
                referenceTransverse,
                referenceTorque,
                referenceAlong,
                searchMagnitude,
                allocate,
                -1,
                axialSearchAllowed);
        return new FixedWingAxialBudget.Limits(true, acceleration, braking);
    }

    private static double search(
            double mass,
            Vector3d axis,
            Vector3d referenceTransverse,
            double[] referenceTorque,
            double referenceAlong,
            double limitMagnitude,
            Function<double[], AllocationResult> allocate,
            int sign,
            boolean axialSearchAllowed) {
        // The first try uses the full limit; a rejected or non-finite result counts as zero
        // capacity.
        double best = capacity(
                allocate.apply(array(new Vector3d(referenceTransverse)
                        .fma(sign * limitMagnitude, axis))),
                axis,
                referenceTransverse,
                referenceTorque,
                mass,
                sign);
        if (!Double.isFinite(best)) best = 0.0;
        // current is the acceleration the reference already gives in this direction; if the
        // full-limit try beats it by the tolerance, no smaller requests are made.
        double current = Math.max(0.0, sign * referenceAlong / mass);
        double conservativeTolerance =
                (0.05 + 1.0e-5 * Math.abs(referenceAlong)) / mass;
        // Smaller requests start at a quarter of the mass, at least 1; capacity rejects results
        // that miss the torque or transverse tolerance, so a smaller push can pass where the full
        // one failed.
        double request = Math.min(
                limitMagnitude,
                Math.max(1.0, mass * 0.25));
        if (!axialSearchAllowed
                || best > current + conservativeTolerance
                || request >= limitMagnitude) {
            return best;
        }
        // Grow the request geometrically; the last attempt always uses the full limit.
        for (int i = 0; i < MAX_REQUESTS_PER_DIRECTION; i++) {
            if (i == MAX_REQUESTS_PER_DIRECTION - 1) request = limitMagnitude;
            AllocationResult full = allocate.apply(array(new Vector3d(referenceTransverse)
                    .fma(sign * request, axis)));
            double capacity = capacity(
                    full,
                    axis,
                    referenceTransverse,
                    referenceTorque,
                    mass,
                    sign);
            // Only finite, accepted capacities can raise best, so it never drops below the
            // full-limit result.
            if (Double.isFinite(capacity)) best = Math.max(best, capacity);
            if (request >= limitMagnitude) break;
            request = Math.min(limitMagnitude, request * 4.0);
        }
        return best;
    }

    public static double verifiedCapacity(
            double mass,
            Vector3d forward,
            double[] referenceForce,
            double[] referenceTorque,
            AllocationResult result,
            boolean accelerating) {
        // The forward vector is normalized without the zero-length check that estimate makes, so
        // callers must pass a nonzero direction.
        Vector3d axis = new Vector3d(forward).normalize();
        Vector3d referenceTransverse = new Vector3d(referenceForce);
        // Removing the along-axis part leaves the transverse reference that capacity compares
        // against.
        referenceTransverse.fma(-referenceTransverse.dot(axis), axis);
        return capacity(
                result,
                axis,
                referenceTransverse,
                referenceTorque,
                mass,
                accelerating ? 1 : -1);
    }

    public static double verifiedCapacity(
            double mass,
            Vector3d forward,
            double[] referenceForce,
            double[] referenceTorque,
            AllocationResult result,
            boolean accelerating,
            GroundWrenchConstraint ground) {
        // Without a ground constraint the plain axis test applies.
        if (ground == null) {
            return verifiedCapacity(
                    mass,
                    forward,
                    referenceForce,
                    referenceTorque,
                    result,
                    accelerating);
        }
        Vector3d force = new Vector3d(result.actualForce());
        // The ground constraint's own error and tolerance measures replace the plain ones, with
        // the same 1e-8 slack, and any failure yields NaN.
        if (!force.isFinite() || !new Vector3d(result.actualTorque()).isFinite()
                || ground.torqueError(result.actualTorque(), referenceTorque)
                > ground.torqueTolerance(referenceTorque) + 1.0e-8
                || ground.transverseError(result.actualForce(), referenceForce)
                > ground.transverseTolerance(referenceForce) + 1.0e-8) {
            return Double.NaN;
        }
        // Acceleration is read along the ground's forward direction and clamped at zero, so a
        // force opposing the requested direction counts as no capacity.
        return Math.max(
                0.0,
                (accelerating ? 1 : -1) * force.dot(ground.forward()) / mass);
    }

    private static double capacity(
            AllocationResult result,
            Vector3d axis,
            Vector3d referenceTransverse,
            double[] referenceTorque,
            double mass,
            int sign) {
        Vector3d force = new Vector3d(result.actualForce());
        Vector3d torque = new Vector3d(result.actualTorque());
        // Non-finite allocator output gives NaN, which search treats as unusable.
        if (!force.isFinite() || !torque.isFinite()) return Double.NaN;
        // The torque must match the reference within AllocationPriority's tolerance plus 1e-8.
        if (AllocationPriority.error(result.actualTorque(), referenceTorque)
                > AllocationPriority.torqueTolerance(referenceTorque) + 1.0e-8) {
            return Double.NaN;
        }
        double along = force.dot(axis);
        // fma rewrites force in place to its transverse part after along has been read, so the
        // order of these two lines matters.
        double transverseError = force.fma(-along, axis).distance(referenceTransverse);
        if (transverseError > transverseTolerance(referenceTransverse.length())) {
            return Double.NaN;
        }
        // The sign flip makes a backward push count as positive braking, and a push the wrong way
        // counts as 0.
        return Math.max(0.0, sign * along / mass);
    }

    static double transverseTolerance(double referenceMagnitude) {
        // The tolerance grows slowly with the transverse reference magnitude: 1000 gives 0.05 +
        // 0.01 + 1e-8 = 0.06000001.
        return 0.05
                + 1.0e-5 * referenceMagnitude
                + 1.0e-8;
    }

    private static double[] array(Vector3d vector) {
        return new double[] {vector.x, vector.y, vector.z};
    }
}
