/*
 * Predicts the force and torque a flap bearing produces at a trial angle. prepare poses each
 * surface by turning its sampled center and normal about the hinge and reads the air density once
 * per surface. It returns a PreparedEffector whose predict sums the surface forces for any body
 * velocity and angular velocity. Plain surfaces use the sampler's flat-plate law, and integrated
 * surfaces use the IntegratedSailAerodynamics model with the sail's live coefficient. Splitting
 * prepare from predict lets callers try many motions at one angle, and coefficientsUnchanged tells
 * when a cached preparation is stale.
 */
package ace.flight.physics;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

/**
 * Aerodynamic wrench of a flap bearing: its surfaces are turned about the hinge axis to the
 * requested angle, each sees the air velocity at its center (v + ω × r), and the resulting forces
 * are summed with their torques about the solver center.
 */
public final class SymmetricSailFlapAllocation {
    private SymmetricSailFlapAllocation() {}

    /** Force and torque pair. Vectors are copied in, so a new Wrench never shares another's. */
    public record Wrench(Vector3d force, Vector3d torque) {
        /**
         * Copies are made in the compact constructor, so callers may reuse the vectors they pass.
         * The accessors return the stored vectors themselves, so changing those does change this
         * Wrench.
         */
        public Wrench {
            force = new Vector3d(force);
            torque = new Vector3d(torque);
        }

        public static Wrench zero() { return new Wrench(new Vector3d(), new Vector3d()); }

        public Wrench add(Wrench other) {
            // Sums into fresh vectors and leaves both operands unchanged.
            return new Wrench(new Vector3d(force).add(other.force), new Vector3d(torque).add(other.torque));
        }
    }

    /**
     * A surface whose pose trails the bearing: its center and normal were sampled when the bearing
     * stood at sampledAngleDeg, and it catches up with the bearing angle later.
     */
    public record LaggingPose(double sampledAngleDeg) {}

    /**
     * One surface: center and unit normal as sampled at the bearing's current angle, or at the
     * lagging pose's angle. synaxis is non-null for surfaces moved by a Synaxis body, integrated
     * for surfaces carrying an integrated sail; either may be null, as may deferredMotion.
     */
    public record Surface(Vector3d center, Vector3d normal, double area, Object synaxis,
            IntegratedFlapAerodynamics integrated, LaggingPose deferredMotion) {}

    /** One flap bearing; the axis passes through rotationAnchor, angles are in degrees. */
    public record Effector(double currentAngleDeg, double minAngleDeg, double maxAngleDeg,
            Vector3d rotationAxis, Vector3d rotationAnchor, List<Surface> surfaces,
            boolean instantAngleResponse) {}

    /**
     * targetAnglesDeg uses the same degree convention as Effector.
     */
    public record Result(double[] targetAnglesDeg, Wrench predictedWrench) {}

    /** The air the surfaces move through. */
    public interface PressureSampler {
        /** Scale of the plate force at a point (air density for the flat-plate law). */
        double getPressure(double x, double y, double z);

        /**
         * Density used by integrated-sail surfaces in place of the plate pressure.
         */
        double integratedDensity(double x, double y, double z);

        /** Control coefficient in [0, 1] of an integrated sail. */
        double integratedCoefficient(IntegratedFlapAerodynamics sail);

        /** Velocity of a point moving with the given velocity, relative to the air there. */
        Vector3d relativeVelocity(Vector3d point, Vector3d velocity);

        /**
         * Flat-plate force on a plain surface: along the normal, against the normal flow, scaling
         * with speed times normal speed. Reversing the flow reverses the force.
         */
        default Vector3d force(Surface surface, Vector3d center, Vector3d normal, Vector3d velocity,
                double pressure) {
            // Example: area 2, pressure 1, flow (0, 0, −3) and normal (0, 0, 1) give −1·2·3·(−3) =
            // 18. The force is (0, 0, 18), pushing back against the flow. A normal that is not
            // unit would scale the force by its squared length.
            return new Vector3d(normal).mul(-pressure * surface.area() * velocity.length() * velocity.dot(normal));
        }
    }

    /** Wraps an angle in degrees into [-180, 180). */
    public static double normalizeDegrees(double degrees) {
        // Java's % keeps the sign of the dividend, so the remainder lies in (−360, 360) and one
        // correction brings it into range. Example: 540 gives 180 and then −180, and −190 gives
        // 170.
        double result = degrees % 360.0;
        if (result >= 180.0) result -= 360.0;
        else if (result < -180.0) result += 360.0;
        return result;
    }

    public static Wrench predict(Effector effector, double angleDeg, Vector3d velocity, Vector3d omega,
            Vector3d rotationPoint, Vector3d solverCenter, PressureSampler environment,
            boolean physicalPose) {
        // Meant for a single prediction. Repeated predictions at one angle can reuse the result of
        // prepare instead.
        return prepare(effector, angleDeg, rotationPoint, solverCenter, environment, physicalPose)
                .predict(velocity, omega);
    }

    /**
     * Poses every surface at the angle, clamped to the effector's limits. With physicalPose a
     * lagging surface stays where it was sampled, since it has not followed the bearing yet.
     */
    public static PreparedEffector prepare(Effector effector, double angleDeg, Vector3d rotationPoint,
            Vector3d solverCenter, PressureSampler environment, boolean physicalPose) {
        // Limits apply only when min ≤ max. Inverted limits leave the requested angle unclamped.
        double angle = effector.minAngleDeg() <= effector.maxAngleDeg()
                ? Math.max(effector.minAngleDeg(), Math.min(effector.maxAngleDeg(), angleDeg)) : angleDeg;
        Vector3d axis = new Vector3d(effector.rotationAxis());
        // A near-zero axis cannot turn the surfaces, so they keep their sampled pose.
        boolean rotates = axis.lengthSquared() > 1.0e-12;
        if (rotates) axis.normalize();
        List<PreparedSurface> surfaces = new ArrayList<>(effector.surfaces().size());
        for (Surface surface : effector.surfaces()) {
            LaggingPose lag = surface.deferredMotion();
            // The turn runs from the angle at which the pose was sampled to the requested angle.
            double sampled = lag == null ? effector.currentAngleDeg() : lag.sampledAngleDeg();
            // Wrapping changes only the number, not the end pose. Example: a difference of 350
            // degrees turns by −10.
            double turn = lag != null && physicalPose ? 0.0
                    : Math.toRadians(normalizeDegrees(angle - sampled));
            // The rotation is about the anchor, so the center is taken relative to it, turned, and
            // shifted back.
            Vector3d center = new Vector3d(surface.center()).sub(effector.rotationAnchor());
            // Normalised so the plate law and the sail model always get a unit normal, whatever
            // length was sampled.
            Vector3d normal = new Vector3d(surface.normal()).normalize();
            if (rotates && turn != 0.0) {
                center.rotateAxis(turn, axis.x, axis.y, axis.z);
                normal.rotateAxis(turn, axis.x, axis.y, axis.z);
            }
            center.add(effector.rotationAnchor());
            // chord is axis × normal, the direction across the hinge in the surface.
            // fromRotationPoint feeds the ω × r point velocity and arm feeds the torque, so the
            // two reference points may differ. Density and coefficient are read once here at the
            // posed center. predict reuses the density, while the coefficient is kept only to
            // detect changes.
            surfaces.add(new PreparedSurface(surface, center, normal, new Vector3d(axis).cross(normal),
                    new Vector3d(center).sub(rotationPoint), new Vector3d(center).sub(solverCenter),
                    surface.integrated() == null ? environment.getPressure(center.x, center.y, center.z)
                            : environment.integratedDensity(center.x, center.y, center.z),
                    surface.integrated() == null ? 0.0 : environment.integratedCoefficient(surface.integrated())));
        }
        // The prepared effector keeps the sampler, so its predictions use the sampler's relative
        // velocity, its force law and its live coefficients.
        return new PreparedEffector(surfaces, environment);
    }

    /** airDensity is the plate pressure, or the sail density for integrated surfaces. */
    private record PreparedSurface(Surface surface, Vector3d center, Vector3d normal, Vector3d chord,
            Vector3d fromRotationPoint, Vector3d arm, double airDensity, double coefficient) {}

    /** Surfaces posed for one angle; predictions then vary only the body motion. */
    public static final class PreparedEffector {
        private final List<PreparedSurface> surfaces;
        private final PressureSampler environment;

        private PreparedEffector(List<PreparedSurface> surfaces, PressureSampler environment) {
            this.surfaces = surfaces;
            this.environment = environment;
        }

        public Wrench predict(Vector3d velocity, Vector3d omega) {
            Vector3d force = new Vector3d();
            Vector3d torque = new Vector3d();
            Vector3d pointVelocity = new Vector3d();
            for (PreparedSurface prepared : surfaces) {
                // Point velocity is v + ω × r, with r measured from the rotation point. It is
                // written into one buffer reused for every surface in the call.
                omega.cross(prepared.fromRotationPoint, pointVelocity).add(velocity);
                Vector3d air = environment.relativeVelocity(prepared.center, pointVelocity);
                IntegratedFlapAerodynamics sail = prepared.surface.integrated();
                // Integrated sails read their coefficient from the sampler on every call, not the
                // value stored at prepare time.
                Vector3d surfaceForce = sail == null
                        ? environment.force(prepared.surface, prepared.center, prepared.normal, air,
                                prepared.airDensity)
                        : IntegratedSailAerodynamics.sample(air, prepared.chord, prepared.normal,
                                prepared.airDensity, sail.tier(), sail.mode())
                                .force(environment.integratedCoefficient(sail));
                force.add(surfaceForce);
                // Torque is taken about the solver center. arm is copied because JOML's cross
                // changes its receiver.
                torque.add(new Vector3d(prepared.arm).cross(surfaceForce));
            }
            return new Wrench(force, torque);
        }

        /** Whether every integrated sail still has the coefficient it had when prepared. */
        public boolean coefficientsUnchanged() {
            // Double.compare treats NaN as equal to NaN and tells 0.0 from −0.0, so any
            // coefficient that differs bit for bit counts as changed.
            for (PreparedSurface prepared : surfaces)
                if (prepared.surface.integrated() != null && Double.compare(prepared.coefficient,
                        environment.integratedCoefficient(prepared.surface.integrated())) != 0) return false;
            return true;
        }
    }
}
