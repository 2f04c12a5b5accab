/*
 * Turns the air velocity seen by a sail, the sail normal, the air density and a tier into a Sample
 * holding the sail's force at full control. Callers then scale that force by a control coefficient
 * in [0, 1]. density and multiplier feed sample, which builds one of two kinds of result. A SAIL
 * result has lift across the airflow and quadratic drag, and Sample adds induced drag from q. A
 * SYMMETRIC result has a force against the flow through the sail, split into a part across the
 * flow and a part along it. In Sample, force, forceDerivative and coefficientForForce all use one
 * control axis, maxLift plus controlDrag, so a force and its recovered coefficient agree.
 */
package ace.flight.physics;

import org.joml.Vector3d;

/** Lift and drag model for integrated sails. */
public final class IntegratedSailAerodynamics {
    /**
     * Divides the speed in the SYMMETRIC branch, so at a speed of 10 the normal force there is
     * scaled by exactly 1.
     */
    public static final double REFERENCE_SPEED = 10.0;
    public static final double REFERENCE_LIFT = 4.75;
    /**
     * Lift coefficient at zero angle of attack in the attached-flow term, so a sail edge-on to the
     * flow still lifts.
     */
    public static final double ZERO_ALPHA_CL = 0.095;
    private IntegratedSailAerodynamics() {}

    /** Force multiplier of one integrated sail for the given tier. */
    public static int multiplier(int tier) {
        // Each tier is four times the one before. Any value outside 1..3 throws, but only once
        // sample gets past its zero checks.
        return switch (tier) {
            case 1 -> 4;
            case 2 -> 16;
            case 3 -> 64;
            default -> throw new IllegalArgumentException("Sail tier: " + tier);
        };
    }

    /** Exponential air density: 1 at sea level, at most 1.5 below it, never under exp(-40). */
    public static double density(double y, double seaLevel) {
        // A non-finite height gives density 0, which sample answers with a zero Sample.
        if (!Double.isFinite(y) || !Double.isFinite(seaLevel)) return 0.0;
        // Log density falls by 0.004 per unit of height above sea level, so 100 above gives
        // exp(-0.4) ≈ 0.67. Below sea level it is capped at ln 1.5, which is reached about 101
        // units down.
        double logDensity = Math.min(Math.log(1.5), -0.004 * (y - seaLevel));
        // The floor of -40 keeps the result positive for any finite height.
        return Math.exp(Math.max(-40.0, logDensity));
    }

    /** Clamps a control coefficient to [0, 1]; non-finite values give 0. */
    public static double coefficient(double value) {
        // NaN and infinities both map to 0. Every Sample force path goes through here, so
        // coefficients above 1 saturate rather than extrapolate.
        return Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.0;
    }

    /** Samples the sail model for the given relative velocity and sail normal. */
    public static Sample sample(Vector3d relativeVelocity, Vector3d front, Vector3d normal, double density, int tier) {
        // SAIL is the same mode the Sample compact constructor substitutes for null.
        return sample(relativeVelocity, front, normal, density, tier, IntegratedSailMode.SAIL);
    }

    public static Sample sample(Vector3d relativeVelocity, Vector3d front, Vector3d normal, double density,
                                int tier, IntegratedSailMode mode) {
        // Non-finite inputs, a density at or below zero and speeds under 1e-8 all return
        // Sample.zero(), whose force is zero for any coefficient.
        if (!relativeVelocity.isFinite() || !front.isFinite() || !normal.isFinite() ||
                !Double.isFinite(density) || density <= 0.0) return Sample.zero();
        // normalSpeed is the velocity along normal and planar is the rest. With a unit normal,
        // sectionSpeed equals speed.
        double normalSpeed = relativeVelocity.dot(normal);
        Vector3d planar = new Vector3d(relativeVelocity).fma(-normalSpeed, normal);
        double planarSpeed = planar.length();
        double sectionSpeed = Math.hypot(planarSpeed, normalSpeed);
        double speed = relativeVelocity.length();
        if (!Double.isFinite(speed) || !Double.isFinite(sectionSpeed) || speed < 1.0e-8) return Sample.zero();
        Vector3d dragDirection = new Vector3d(relativeVelocity).div(-speed);
        // alpha stays in [-π/2, π/2] because planarSpeed is never negative. Flow against the
        // normal (negative normalSpeed) gives a positive alpha.
        double alpha = Math.atan2(-normalSpeed, planarSpeed);
        // Attached-flow linear lift blends smoothly into separated-flow lift beyond about 22 degrees.
        double attachment = Math.exp(-Math.pow(alpha / Math.toRadians(22.0), 4.0));
        double separatedLift = 0.3 * Math.sin(2.0 * alpha);
        // At alpha 0 the weight is 1 and lift is 0.095. At 22 degrees the weight is e^-1 ≈ 0.37,
        // so about 63% of the coefficient comes from the separated term.
        double lift = attachment * (ZERO_ALPHA_CL + 0.90 * alpha) + (1.0 - attachment) * separatedLift;
        double q = 0.5 * density * sectionSpeed * sectionSpeed;
        // The normal force scales with speed times normalSpeed and opposes flow through the sail.
        // inducedDrag is its projection on dragDirection and alignedForce is the perpendicular
        // rest, so the control axis carries both.
        if (mode == IntegratedSailMode.SYMMETRIC) {
            Vector3d normalForce = new Vector3d(normal).mul(
                    -density * 1.75 * multiplier(tier) * (speed / REFERENCE_SPEED) * normalSpeed);
            Vector3d inducedDrag = new Vector3d(dragDirection).mul(normalForce.dot(dragDirection));
            Vector3d alignedForce = new Vector3d(normalForce).sub(inducedDrag);
            Vector3d baseDrag = new Vector3d(dragDirection).mul(0.006 * density * speed * speed);
            if (!normalForce.isFinite() || !alignedForce.isFinite() || !inducedDrag.isFinite() ||
                    !baseDrag.isFinite() || !Double.isFinite(q)) return Sample.zero();
            return new Sample(alignedForce, baseDrag, dragDirection, q, mode, inducedDrag);
        }
        // Example: tier 1, density 1 and flow of 10 in the sail plane give alpha 0, q 50 and force
        // 50·0.095·4 = 19.
        double force = q * lift * multiplier(tier);
        if (!Double.isFinite(force) || !Double.isFinite(density * speed * speed)) return Sample.zero();
        // The dot product of this direction with the relative velocity is
        // planarSpeed·normalSpeed/sectionSpeed minus the same term, which is zero, so lift lies
        // across the flow. Flow purely along the normal has no planar direction and gets no lift.
        // planar is divided in place and is not read afterwards.
        Vector3d maxLift = planarSpeed < 1.0e-8 ? new Vector3d() :
                new Vector3d(normal).mul(planarSpeed / sectionSpeed)
                        .fma(-normalSpeed / sectionSpeed, planar.div(planarSpeed))
                        .mul(force);
        // The drag coefficient runs from 0.012 up to 0.812 when all flow is along the normal. The
        // example flow above gives 0.5·1·100·0.012 = 0.6.
        double drag = 0.5 * density * speed * speed * (0.012 + 0.8 * Math.pow(normalSpeed / speed, 2.0));
        return new Sample(maxLift, new Vector3d(dragDirection).mul(drag), dragDirection, q);
    }

    /**
     * maxLift is the force at coefficient 1 without baseDrag. controlDrag is non-zero only in
     * SYMMETRIC samples; SAIL samples derive their induced drag from q.
     */
    public record Sample(Vector3d maxLift, Vector3d baseDrag, Vector3d dragDirection,
                         double q, IntegratedSailMode mode, Vector3d controlDrag) {
        /**
         * A null mode becomes SAIL, and controlDrag is copied or set to zero when null. The other
         * vectors are kept as given.
         */
        public Sample { mode = mode == null ? IntegratedSailMode.SAIL : mode;
            controlDrag = controlDrag == null ? new Vector3d() : new Vector3d(controlDrag); }
        public Sample(Vector3d maxLift, Vector3d baseDrag, Vector3d dragDirection, double q) {
            this(maxLift, baseDrag, dragDirection, q, IntegratedSailMode.SAIL, new Vector3d());
        }
        /**
         * Because q is 0, induced drag is 0. Because the axis has zero length, coefficientForForce
         * returns 0.
         */
        public static Sample zero() {
            return new Sample(new Vector3d(), new Vector3d(), new Vector3d(), 0.0);
        }
        public Vector3d lift(double coefficient) {
            return new Vector3d(maxLift).mul(IntegratedSailAerodynamics.coefficient(coefficient));
        }
        public Vector3d inducedDrag(double coefficient) {
            if (mode == IntegratedSailMode.SYMMETRIC) {
                return new Vector3d(controlDrag).mul(IntegratedSailAerodynamics.coefficient(coefficient));
            }
            double alignedLift = maxLift.length() * IntegratedSailAerodynamics.coefficient(coefficient);
            // Induced drag is 0.08·L²/(q+L), with L the scaled lift. With q 50 and L 19 it is
            // 0.08·361/69 ≈ 0.42, and it approaches 0.08·L once L dominates q.
            double drag = q > 1e-12 ? 0.08 * alignedLift * (alignedLift / (q + alignedLift)) : 0.0;
            return new Vector3d(dragDirection).mul(drag);
        }
        public Vector3d force(double coefficient) {
            return force(coefficient, new Vector3d());
        }

        /** Derivative of the force with respect to the control coefficient. */
        public Vector3d forceDerivative(double coefficient) {
            return forceDerivative(coefficient, new Vector3d());
        }

        Vector3d forceDerivative(double coefficient, Vector3d destination) {
            // SYMMETRIC force is linear in the clamped coefficient, so its derivative is the
            // constant control axis.
            if (mode == IntegratedSailMode.SYMMETRIC) return destination.set(maxLift).add(controlDrag);
            double magnitude = maxLift.length();
            double alignedLift = magnitude * IntegratedSailAerodynamics.coefficient(coefficient);
            // The derivative of 0.08·L²/(q+L) with L = magnitude·c is
            // 0.08·magnitude·L(2q+L)/(q+L)². It is taken at the clamped coefficient.
            double derivative = q > 1e-12 ?
                    0.08 * magnitude * alignedLift * (2.0 * q + alignedLift) /
                            ((q + alignedLift) * (q + alignedLift)) : 0.0;
            return destination.set(maxLift).fma(derivative, dragDirection);
        }

        Vector3d force(double coefficient, Vector3d destination) {
            // Computes the same sum as lift, baseDrag and inducedDrag together, but writes it into
            // destination instead of allocating new vectors.
            destination.set(maxLift).mul(IntegratedSailAerodynamics.coefficient(coefficient)).add(baseDrag);
            if (mode == IntegratedSailMode.SYMMETRIC) {
                double control = IntegratedSailAerodynamics.coefficient(coefficient);
                return destination.add(controlDrag.x * control, controlDrag.y * control,
                        controlDrag.z * control);
            }
            double alignedLift = maxLift.length() * IntegratedSailAerodynamics.coefficient(coefficient);
            double induced = q > 1e-12 ? 0.08 * alignedLift * (alignedLift / (q + alignedLift)) : 0.0;
            return destination.add(dragDirection.x * induced, dragDirection.y * induced, dragDirection.z * induced);
        }

        /** Projects a force onto the control force axis; returns the clamped coefficient. */
        public double coefficientForForce(Vector3d force) {
            // In SAIL samples from sample, controlDrag is zero, so the axis is maxLift alone.
            Vector3d axis = controlForce();
            double denominator = axis.lengthSquared();
            if (denominator < 1e-16 || !force.isFinite()) return 0.0;
            // Only SYMMETRIC removes baseDrag before projecting; the SAIL path projects the force
            // as given.
            Vector3d aerodynamic = mode == IntegratedSailMode.SYMMETRIC ?
                    new Vector3d(force).sub(baseDrag) : force;
            // This is the least-squares coefficient axis·f/|axis|², then clamped. A force equal to
            // half the axis gives 0.5.
            return IntegratedSailAerodynamics.coefficient(axis.dot(aerodynamic) / denominator);
        }

        public Vector3d controlForce() {
            return new Vector3d(maxLift).add(controlDrag);
        }
    }
}
