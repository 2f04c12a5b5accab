/*
 * Finds control settings for wings, flap bearings and flap sails that make the aerodynamic force
 * across the flight path carry the weight at a given speed, with as little torque as the controls
 * allow. wrenchAt adds the forces and torques of the integrated wings, the flap model and the
 * passive sails for one control vector. Trim wraps that in a bounded Levenberg-Marquardt search.
 * trimAtSpeeds runs the search at the two takeoff speeds, and revalidate reuses an earlier
 * solution while it still holds. Thrust along the path and the force an engine already gives are
 * outside this search.
 */
package ace.flight.physics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

import org.joml.Vector3d;

/**
 * Level-flight trim of a fixed-wing craft from its aerodynamics alone. A control vector holds the
 * wing coefficients, then the flap angles (one per AngleRange), then the sail coefficients of the
 * flap model. A trim makes the lift across the flight path carry the weight at a speed, with as
 * little torque as the controls allow; thrust along the path is left to the engines.
 */
public final class FixedWingPerformance {
    // Lift may miss the weight by 0.5 %, the tolerance FixedWingLevelTrim checks trims with.
    private static final double LIFT_TOLERANCE = 0.005;
    // Flap trims stay within ±30 degrees, like FixedWingLevelTrim's own search.
    private static final double FLAP_LIMIT = 30.0;
    /**
     * This caps the outer iterations of each minimize call; solve may call minimize twice.
     */
    private static final int ITERATIONS = 40;
    /**
     * Only trimAtSpeeds stamps this tag. revalidate keeps whatever source the earlier solution
     * had.
     */
    private static final String SOURCE = "level_trim";

    private FixedWingPerformance() {}

    /** One integrated-sail wing: lever arm from the center of mass, unit normal, air density. */
    public record Wing(Vector3d arm, Vector3d normal, double density, int tier, IntegratedSailMode mode) {}

    /** Angle limits of one flap bearing, in degrees. */
    public record AngleRange(double min, double max) {}

    /** Takeoff speeds: decision speed v1 and rotation speed vr; ready once they were trimmed. */
    public record Estimate(boolean ready, double v1, double vr) {}

    /** An estimate stamped with the tick it was last verified at. */
    public record CachedEstimate(Estimate estimate, long tick) {}

    /** Trimmed controls at v1 and vr, and where the speeds came from. */
    public record Solution(Estimate estimate, double[] v1Controls, double[] vrControls, String source,
            double v1, double vr) {}

    /** Outcome of {@link #revalidate}: the cached solution, or one re-solved at its speeds. */
    public record Refresh(Solution solution) {}

    /**
     * Flap bearings, in AngleRange order, on a craft moving along forward (no spin) through the
     * environment; torques are taken about solverCenter. Every SAIL-mode integrated sail on them
     * has a coefficient control, in bearing then surface order.
     */
    public static final class FlapModel {
        private final List<SymmetricSailFlapAllocation.Effector> effectors;
        private final Vector3d forward;
        private final Vector3d rotationPoint;
        private final Vector3d solverCenter;
        private final SymmetricSailFlapAllocation.PressureSampler environment;
        private final List<IntegratedFlapAerodynamics> sailControls;
        // Keyed by identity, like the native flap model: equal but distinct sails are separate.
        private final IdentityHashMap<IntegratedFlapAerodynamics, Integer> sailIndices = new IdentityHashMap<>();

        public FlapModel(List<SymmetricSailFlapAllocation.Effector> effectors, Vector3d forward,
                Vector3d rotationPoint, Vector3d solverCenter,
                SymmetricSailFlapAllocation.PressureSampler environment) {
            // The list and the vectors are copied, so later changes the caller makes to them do
            // not move the model.
            this.effectors = List.copyOf(effectors);
            this.forward = new Vector3d(forward);
            this.rotationPoint = new Vector3d(rotationPoint);
            this.solverCenter = new Vector3d(solverCenter);
            this.environment = environment;
            List<IntegratedFlapAerodynamics> sails = new ArrayList<>();
            // Sails get control indices in the order they are first found. A sail reached through
            // several surfaces keeps a single control, and null or non-SAIL sails get none, so
            // they follow the environment.
            for (SymmetricSailFlapAllocation.Effector effector : this.effectors) {
                for (SymmetricSailFlapAllocation.Surface surface : effector.surfaces()) {
                    IntegratedFlapAerodynamics sail = surface.integrated();
                    if (sail == null || sail.mode() != IntegratedSailMode.SAIL
                            || sailIndices.containsKey(sail)) continue;
                    sailIndices.put(sail, sails.size());
                    sails.add(sail);
                }
            }
            this.sailControls = List.copyOf(sails);
        }

        public List<IntegratedFlapAerodynamics> sailControls() {
            return sailControls;
        }

        /**
         * Missing angles keep the bearing's current angle, missing coefficients the environment's.
         */
        private SymmetricSailFlapAllocation.Wrench wrench(double[] angles, double[] coefficients, double speed) {
            SymmetricSailFlapAllocation.Wrench total = SymmetricSailFlapAllocation.Wrench.zero();
            // With no bearings there is nothing to predict, and the coefficients are not looked
            // at.
            if (effectors.isEmpty()) return total;
            SymmetricSailFlapAllocation.PressureSampler air = controlled(coefficients);
            Vector3d velocity = new Vector3d(forward).mul(speed);
            // Effector i takes angle i, so the effector list must follow the AngleRange order that
            // Trim uses for its bounds.
            for (int i = 0; i < effectors.size(); i++) {
                SymmetricSailFlapAllocation.Effector effector = effectors.get(i);
                total = total.add(SymmetricSailFlapAllocation.predict(effector,
                        i < angles.length ? angles[i] : effector.currentAngleDeg(), velocity, new Vector3d(),
                        rotationPoint, solverCenter, air, false));
            }
            return total;
        }

        /**
         * Wraps the environment so that only the sail coefficients come from the control vector;
         * pressure, density, relative velocity and force are passed straight through.
         */
        private SymmetricSailFlapAllocation.PressureSampler controlled(double[] coefficients) {
            return new SymmetricSailFlapAllocation.PressureSampler() {
                @Override public double getPressure(double x, double y, double z) {
                    return environment.getPressure(x, y, z);
                }
                @Override public double integratedDensity(double x, double y, double z) {
                    return environment.integratedDensity(x, y, z);
                }
                @Override public double integratedCoefficient(IntegratedFlapAerodynamics sail) {
                    Integer control = sailIndices.get(sail);
                    // Sails without a control, or past the end of a short vector, fall back to the
                    // environment's own coefficient.
                    return control == null || control >= coefficients.length
                            ? environment.integratedCoefficient(sail)
                            : IntegratedSailAerodynamics.coefficient(coefficients[control]);
                }
                @Override public Vector3d relativeVelocity(Vector3d point, Vector3d velocity) {
                    return environment.relativeVelocity(point, velocity);
                }
                @Override public Vector3d force(SymmetricSailFlapAllocation.Surface surface, Vector3d center,
                        Vector3d normal, Vector3d velocity, double pressure) {
                    return environment.force(surface, center, normal, velocity, pressure);
                }
            };
        }
    }

    /** Sails no controller moves, on a craft moving along forward without spin. */
    public static final class PassiveModel {
        private final PassiveSailPredictor sails;
        private final Vector3d forward;

        public PassiveModel(PassiveSailPredictor sails, Vector3d forward) {
            this.sails = sails;
            this.forward = new Vector3d(forward);
        }

        public SymmetricSailFlapAllocation.Wrench predict(double speed) {
            // The NONE predictor is checked by identity and yields a zero wrench without being
            // called.
            return sails == PassiveSailPredictor.NONE ? SymmetricSailFlapAllocation.Wrench.zero()
                    : sails.predict(new Vector3d(forward).mul(speed), new Vector3d());
        }
    }

    /**
     * The control layout is [wings | flap angles | sail coefficients], and every index in Trim
     * relies on this order.
     */
    public static int controlCount(List<Wing> wings, List<AngleRange> ranges, FlapModel flaps) {
        return wings.size() + ranges.size() + flaps.sailControls().size();
    }

    public static SymmetricSailFlapAllocation.Wrench flapWrench(FlapModel flaps, double[] flapAngles,
            double[] sailControls, double speed) {
        return flaps.wrench(flapAngles, sailControls, speed);
    }

    /**
     * Wings, flaps and passive sails together. A vector shorter than controlCount leaves the
     * missing wings at 0 and the missing flaps and sails where they are.
     */
    public static SymmetricSailFlapAllocation.Wrench wrenchAt(double[] controls, List<Wing> wings,
            List<AngleRange> ranges, FlapModel flaps, Vector3d forward, double speed, PassiveModel passive) {
        // The velocity is forward scaled by speed, so forward should be a unit vector; Trim always
        // passes a normalized one.
        Vector3d velocity = new Vector3d(forward).mul(speed);
        Vector3d force = new Vector3d();
        Vector3d torque = new Vector3d();
        for (int i = 0; i < wings.size(); i++) {
            Wing wing = wings.get(i);
            Vector3d lift = IntegratedSailAerodynamics.sample(velocity, forward, wing.normal(), wing.density(),
                    wing.tier(), wing.mode()).force(i < controls.length ? controls[i] : 0.0);
            force.add(lift);
            // The torque about the center of mass is the wing's arm crossed with its force.
            torque.add(new Vector3d(wing.arm()).cross(lift));
        }
        // Both starts are clamped to the vector length so copyOfRange never starts past the end:
        // with 2 wings, 2 flaps and a vector of length 3, the flaps get [c2] and the sails get [].
        int flapStart = Math.min(controls.length, wings.size());
        int sailStart = Math.min(controls.length, wings.size() + ranges.size());
        return new SymmetricSailFlapAllocation.Wrench(force, torque)
                .add(flapWrench(flaps, Arrays.copyOfRange(controls, flapStart, sailStart),
                        Arrays.copyOfRange(controls, sailStart, controls.length), speed))
                .add(passive.predict(speed));
    }

    /** Aerodynamic level-flight controls at the speed, or null when the lift cannot carry the weight. */
    public static double[] levelControls(List<Wing> wings, List<AngleRange> ranges, FlapModel flaps,
            Vector3d forward, double weight, double speed, PassiveModel passive) {
        // Trim.of returns null for a bad weight, speed, direction or flap range, and solve returns
        // null when no result carries the weight within tolerance.
        Trim trim = Trim.of(wings, ranges, flaps, forward, weight, speed, passive);
        return trim == null ? null : trim.solve();
    }

    public static boolean trimsAtFlightSpeed(double speed, List<Wing> wings, List<AngleRange> ranges,
            FlapModel flaps, Vector3d forward, double weight, PassiveModel passive) {
        return levelControls(wings, ranges, flaps, forward, weight, speed, passive) != null;
    }

    /** Trims at both takeoff speeds (0 < v1 ≤ vr), or null when either does not trim. */
    public static Solution trimAtSpeeds(double v1, double vr, List<Wing> wings, List<AngleRange> ranges,
            FlapModel flaps, Vector3d forward, double weight, PassiveModel passive) {
        // The negated comparisons also reject NaN speeds.
        if (!(v1 > 0.0) || !(vr >= v1) || !Double.isFinite(vr)) return null;
        double[] atV1 = levelControls(wings, ranges, flaps, forward, weight, v1, passive);
        if (atV1 == null) return null;
        // The speed vr is trimmed only when v1 trims.
        double[] atVr = levelControls(wings, ranges, flaps, forward, weight, vr, passive);
        if (atVr == null) return null;
        // The speeds are stored both in the estimate and as fields of the solution; revalidate
        // reads the fields.
        return new Solution(new Estimate(true, v1, vr), atV1, atVr, SOURCE, v1, vr);
    }

    /**
     * Keeps the solution while both control vectors still carry the weight within their limits;
     * otherwise re-solves at the same speeds and keeps the source. Null when that fails too.
     */
    public static Refresh revalidate(Solution solution, List<Wing> wings, List<AngleRange> ranges,
            FlapModel flaps, Vector3d forward, double weight, PassiveModel passive) {
        // Only a ready solution can be refreshed, and a null or unready one gives null.
        if (solution == null || !solution.estimate().ready()) return null;
        Trim atV1 = Trim.of(wings, ranges, flaps, forward, weight, solution.v1(), passive);
        Trim atVr = Trim.of(wings, ranges, flaps, forward, weight, solution.vr(), passive);
        // holds checks the limits and the lift only, so a kept solution may carry more torque than
        // a fresh trim would.
        if (atV1 != null && atVr != null && atV1.holds(solution.v1Controls()) && atVr.holds(solution.vrControls())) {
            return new Refresh(solution);
        }
        Solution resolved = trimAtSpeeds(solution.v1(), solution.vr(), wings, ranges, flaps, forward, weight, passive);
        // The fresh controls are kept, but the source and speeds of the old solution are carried
        // over.
        return resolved == null ? null : new Refresh(new Solution(resolved.estimate(), resolved.v1Controls(),
                resolved.vrControls(), solution.source(), solution.v1(), solution.vr()));
    }

    /**
     * Box-bounded least squares (projected Levenberg-Marquardt with a finite-difference Jacobian)
     * on the residual [lift across the path − weight across the path, torque / arm length].
     */
    private static final class Trim {
        private final List<Wing> wings;
        private final List<AngleRange> ranges;
        private final FlapModel flaps;
        private final Vector3d forward;
        private final double speed;
        private final PassiveModel passive;
        /**
         * This is the lift needed across the path: the upward weight vector with its component
         * along the path removed.
         */
        private final Vector3d target;
        private final double tolerance;
        private final double[] lower;
        private final double[] upper;
        private final double torqueScale;

        private Trim(List<Wing> wings, List<AngleRange> ranges, FlapModel flaps, Vector3d forward, double weight,
                double speed, PassiveModel passive, double[] lower, double[] upper) {
            this.wings = wings;
            this.ranges = ranges;
            this.flaps = flaps;
            this.forward = forward;
            this.speed = speed;
            this.passive = passive;
            this.lower = lower;
            this.upper = upper;
            // Weight acts on -y; the part along the path is thrust's share.
            this.target = across(new Vector3d(0.0, weight, 0.0));
            // A weight of 1000 allows a lift error of 5, measured as the length of the cross-path
            // error vector.
            this.tolerance = weight * LIFT_TOLERANCE;
            double arm = 1.0;
            for (Wing wing : wings) arm = Math.max(arm, wing.arm().length());
            // The divisor is the longest wing arm, but never below 1, so small craft do not have
            // their torque scaled up; an arm of 4 divides torque by 4 to bring it close to force
            // units.
            this.torqueScale = 1.0 / arm;
        }

        static Trim of(List<Wing> wings, List<AngleRange> ranges, FlapModel flaps, Vector3d forward,
                double weight, double speed, PassiveModel passive) {
            // Any of these makes the trim undefined, and of returns null so callers treat it as no
            // trim.
            if (!Double.isFinite(weight) || weight <= 0.0 || !Double.isFinite(speed) || speed <= 0.0
                    || !forward.isFinite() || forward.lengthSquared() < 1.0e-12) return null;
            int count = controlCount(wings, ranges, flaps);
            double[] lower = new double[count];
            double[] upper = new double[count];
            // Wings and sails are bounded to [0, 1]; flaps are bounded to their range cut to ±30°,
            // so [-45, 10] becomes [-30, 10].
            Arrays.fill(upper, 1.0);
            for (int i = 0; i < ranges.size(); i++) {
                lower[wings.size() + i] = Math.max(-FLAP_LIMIT, ranges.get(i).min());
                upper[wings.size() + i] = Math.min(FLAP_LIMIT, ranges.get(i).max());
                // An empty (or NaN) range leaves nothing to trim with.
                if (!(lower[wings.size() + i] <= upper[wings.size() + i])) return null;
            }
            return new Trim(wings, ranges, flaps, new Vector3d(forward).normalize(), weight, speed, passive,
                    lower, upper);
        }

        double[] solve() {
            double[] start = new double[lower.length];
            for (int i = 0; i < start.length; i++) {
                // Wings start half way, flaps at 0 clamped into range, sails at full coefficient.
                start[i] = i < wings.size() ? 0.5 : i < wings.size() + ranges.size() ? clamp(0.0, i) : 1.0;
            }
            // Lift and torque together first; if that leaves the weight uncarried, lift alone.
            double[] controls = minimize(start, torqueScale);
            // The negated test also sends a NaN error to the second pass, which starts from the
            // first result with the torque terms dropped.
            if (!(liftError(controls) <= tolerance)) controls = minimize(controls, 0.0);
            return liftError(controls) <= tolerance ? controls : null;
        }

        boolean holds(double[] controls) {
            // A vector for a different control layout never holds.
            if (controls == null || controls.length != lower.length) return false;
            for (int i = 0; i < controls.length; i++) {
                if (!(controls[i] >= lower[i] && controls[i] <= upper[i])) return false;
            }
            return liftError(controls) <= tolerance;
        }

        private double liftError(double[] controls) {
            // Only the force is checked here; torque never decides whether a trim is accepted.
            return across(wrench(controls).force()).sub(target).length();
        }

        private SymmetricSailFlapAllocation.Wrench wrench(double[] controls) {
            return wrenchAt(controls, wings, ranges, flaps, forward, speed, passive);
        }

        private Vector3d across(Vector3d vector) {
            // Removes the component along the unit forward vector, which leaves what lies across
            // the path.
            return new Vector3d(vector).fma(-vector.dot(forward), forward);
        }

        private double[] residual(double[] controls, double torqueWeight) {
            SymmetricSailFlapAllocation.Wrench wrench = wrench(controls);
            Vector3d lift = across(wrench.force()).sub(target);
            Vector3d torque = new Vector3d(wrench.torque()).mul(torqueWeight);
            // The residual has six entries: three for the lift error and three for the weighted
            // torque, which are all zero when torqueWeight is 0.
            return new double[]{lift.x, lift.y, lift.z, torque.x, torque.y, torque.z};
        }

        private double[] minimize(double[] start, double torqueWeight) {
            int n = start.length;
            double[] x = start.clone();
            double[] r = residual(x, torqueWeight);
            double cost = dot(r, r);
            // The damping carries across iterations and shrinks after good steps, so the search
            // moves from gradient-like steps toward Gauss-Newton steps.
            double damping = 1.0e-3;
            // The loop stops after ITERATIONS, immediately when there are no controls, and once
            // the cost is effectively zero.
            for (int iteration = 0; iteration < ITERATIONS && n > 0 && cost > 1.0e-24; iteration++) {
                double[][] jacobian = new double[n][];
                for (int j = 0; j < n; j++) {
                    // Each finite-difference step is a millionth of the control's range, at least
                    // 1e-9 for zero-width ranges: the range [-30, 10] gives 4e-5.
                    double step = Math.max(1.0e-9, 1.0e-6 * (upper[j] - lower[j]));
                    // Differences point into the box, so a control at a limit is not clamped back.
                    if (x[j] + step > upper[j]) step = -step;
                    double[] probe = x.clone();
                    probe[j] += step;
                    double[] shifted = residual(probe, torqueWeight);
                    jacobian[j] = new double[6];
                    // Each Jacobian column is a forward difference against the current residual r.
                    for (int k = 0; k < 6; k++) jacobian[j][k] = (shifted[k] - r[k]) / step;
                }
                // Controls held at a limit by the gradient stay out of this step.
                double[] gradient = new double[n];
                boolean[] free = new boolean[n];
                for (int j = 0; j < n; j++) {
                    gradient[j] = dot(jacobian[j], r);
                    // A control with a zero-width range is never free. One at its lower bound with
                    // a positive gradient, whose descent would push it lower, is held, and the
                    // same applies at the upper bound.
                    free[j] = upper[j] > lower[j] && !(x[j] <= lower[j] && gradient[j] > 0.0)
                            && !(x[j] >= upper[j] && gradient[j] < 0.0);
                }
                boolean accepted = false;
                boolean progress = false;
                // A rejected step multiplies the damping by 4 and tries again, up to 10 times; an
                // accepted step divides it by 3.
                for (int attempt = 0; attempt < 10 && !accepted; attempt++) {
                    double[] delta = dampedStep(jacobian, gradient, free, damping);
                    double[] candidate = x.clone();
                    for (int j = 0; j < n; j++) candidate[j] = clamp(x[j] + delta[j], j);
                    double[] candidateResidual = residual(candidate, torqueWeight);
                    double candidateCost = dot(candidateResidual, candidateResidual);
                    if (candidateCost < cost) {
                        accepted = true;
                        // A gain below a 1e-12 share of the cost counts as a stall, and so do ten
                        // rejections; either one ends the search.
                        progress = cost - candidateCost > 1.0e-12 * cost;
                        x = candidate;
                        r = candidateResidual;
                        cost = candidateCost;
                        damping = Math.max(1.0e-9, damping / 3.0);
                    } else {
                        damping *= 4.0;
                    }
                }
                if (!progress) break;
            }
            // The best point is returned even if it misses the tolerance, and solve decides
            // whether it is used.
            return x;
        }

        /** Solves (JᵀJ + damping·diag(JᵀJ)) δ = −Jᵀr over the free controls. */
        private static double[] dampedStep(double[][] jacobian, double[] gradient, boolean[] free, double damping) {
            int n = gradient.length;
            int[] index = new int[n];
            int m = 0;
            // Packs the free controls into a smaller system; held controls keep a zero step.
            for (int j = 0; j < n; j++) if (free[j]) index[m++] = j;
            double[][] a = new double[m][m + 1];
            for (int p = 0; p < m; p++) {
                for (int q = 0; q < m; q++) a[p][q] = dot(jacobian[index[p]], jacobian[index[q]]);
                // The diagonal is scaled by the damping, and the 1e-12 term keeps it positive when
                // a control has no effect, so the matrix can be solved.
                a[p][p] += damping * a[p][p] + 1.0e-12;
                // The right-hand side is the negative gradient, Jᵀr, of the free controls.
                a[p][m] = -gradient[index[p]];
            }
            // Gaussian elimination with partial pivoting; the damped matrix is positive definite.
            for (int c = 0; c < m; c++) {
                int pivot = c;
                for (int p = c + 1; p < m; p++) if (Math.abs(a[p][c]) > Math.abs(a[pivot][c])) pivot = p;
                double[] swap = a[c];
                a[c] = a[pivot];
                a[pivot] = swap;
                for (int p = c + 1; p < m; p++) {
                    double factor = a[p][c] / a[c][c];
                    // Each row below the pivot is reduced by a multiple of the pivot row,
                    // including the right-hand-side column.
                    for (int q = c; q <= m; q++) a[p][q] -= factor * a[c][q];
                }
            }
            double[] delta = new double[n];
            // Back substitution writes the results straight into the full-length delta through
            // index.
            for (int c = m - 1; c >= 0; c--) {
                double sum = a[c][m];
                for (int q = c + 1; q < m; q++) sum -= a[c][q] * delta[index[q]];
                delta[index[c]] = sum / a[c][c];
            }
            return delta;
        }

        private double clamp(double value, int index) {
            // Candidates are projected back into the box, so every point the search accepts lies
            // within the limits.
            return Math.max(lower[index], Math.min(upper[index], value));
        }

        private static double dot(double[] a, double[] b) {
            double sum = 0.0;
            for (int i = 0; i < a.length; i++) sum += a[i] * b[i];
            return sum;
        }
    }
}
