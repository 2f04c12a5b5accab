/*
 * Builds a three-axis frame (pitch axis, heading axis, nose) from a nose direction and the body's
 * pitch axis, and converts angular vectors between world coordinates and frame rates through the
 * inverted axis matrix. The frame cannot change once built. transport and rateDerivative measure
 * how the axes move by building slightly turned copies through turned, so the constructor is the
 * only place the axes are derived. poleDamping uses the orthonormal pitch, level-up and forward
 * triad instead, which stays well defined at the vertical.
 */
package ace.flight.control;

import org.joml.Matrix3d;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Heading/elevation frame of the nose direction. Its components are ordered elevation, heading,
 * bank: elevation turns about the level pitch axis (forward × world up), heading about world up and
 * bank about the nose, so the rates of an angular velocity are its coordinates on these three axes.
 *
 * <p>Near the vertical (the pole) heading loses meaning and its rate grows without bound, so the
 * heading axis is blended toward the level up across the nose by the horizontal heading confidence.
 * At confidence 0 the frame is the orthonormal pitch, up, forward triad.</p>
 */
public final class MouseFlightDirectionFrame {
    // Rotation angle of the central difference that measures how the frame turns with the body.
    private static final double DIFFERENCE_ANGLE = 1.0e-6;

    private final Vector3d forward;
    private final Vector3d bodyPitch;
    private final Vector3d pitchAxis;
    private final Vector3d levelUp;
    private final Vector3d headingAxis;
    private final double confidence;
    private final Matrix3d toFrame;

    public MouseFlightDirectionFrame(Vector3dc forwardWorld, Vector3dc pitchAxisWorld) {
        this.forward = new Vector3d(forwardWorld).normalize();
        // The pitch axis is kept as given, so turned can rotate it together with the nose.
        this.bodyPitch = new Vector3d(pitchAxisWorld);
        // For a unit nose the horizontal length is the cosine of its elevation: 1 when level and 0
        // straight up or down.
        this.confidence = MouseFlightControlMath.horizontalHeadingConfidence(
                Math.hypot(this.forward.x, this.forward.z));
        // For the nose north, (0,0,-1) × (0,1,0) gives (1,0,0), the same axis as the body pitch.
        Vector3d axis = this.forward.cross(0.0, 1.0, 0.0, new Vector3d());
        // A squared length below 1e-18 means a cross-product length below 1e-9, which is too short
        // to normalize reliably.
        if (axis.lengthSquared() < 1.0e-18) {
            // Straight up or down no level axis exists; the body's pitch axis across the nose
            // stands in.
            axis.set(pitchAxisWorld).fma(-this.forward.dot(pitchAxisWorld), this.forward);
        }
        this.pitchAxis = axis.normalize();
        // pitchAxis × forward is the up direction that is perpendicular to the nose; for the nose
        // north, (1,0,0) × (0,0,-1) = (0,1,0).
        this.levelUp = this.pitchAxis.cross(this.forward, new Vector3d());
        // World up and level up are never opposed (their dot is the horizontal length), so the
        // blend cannot vanish.
        this.headingAxis = new Vector3d(0.0, this.confidence, 0.0)
                .fma(1.0 - this.confidence, this.levelUp)
                .normalize();
        // The columns are the pitch, heading and nose axes. At confidence 1 the heading axis is
        // world up, which is not perpendicular to a climbing nose, so the frame must be inverted
        // rather than transposed.
        this.toFrame = new Matrix3d(this.pitchAxis, this.headingAxis, this.forward).invert();
    }

    /** 1 more than 8° from the vertical, 0 within 2° of it. */
    public double confidence() {
        return confidence;
    }

    public Vector3d pitchAxis() {
        return new Vector3d(pitchAxis);
    }

    public Vector3d headingAxis() {
        return new Vector3d(headingAxis);
    }

    /** Elevation, heading and bank rates of a world angular velocity. */
    public Vector3d rates(Vector3dc angularVelocityWorld) {
        return toFrame.transform(angularVelocityWorld, new Vector3d());
    }

    /** World angular vector of elevation, heading and bank components; the inverse of rates. */
    public Vector3d worldMotion(Vector3dc frameComponents) {
        // Sums the axes scaled by their components, which is the matrix product that toFrame
        // undoes.
        return new Vector3d(pitchAxis).mul(frameComponents.x())
                .fma(frameComponents.y(), headingAxis)
                .fma(frameComponents.z(), forward);
    }

    /**
     * World angular acceleration needed only because the frame turns with the body: rates of
     * relativeRate held constant in the frame still change the world vector as the axes move.
     * worldMotion(a) plus this gives rate derivatives a for the relative rate.
     */
    public Vector3d transport(Vector3dc relativeRate, Vector3dc angularVelocityWorld) {
        // The relative rate's components are held fixed and only the axes move, so the world
        // change is each axis rate times its component.
        Vector3d components = rates(relativeRate);
        Vector3d[] axisRates = axisRates(angularVelocityWorld);
        return new Vector3d(axisRates[0]).mul(components.x)
                .fma(components.y, axisRates[1])
                .fma(components.z, axisRates[2]);
    }

    /** Time derivative of rates(ω) for a world angular acceleration while the body turns at ω. */
    public Vector3d rateDerivative(Vector3dc angularAccelerationWorld, Vector3dc angularVelocityWorld) {
        // Taking away the transport of ω itself leaves the part of the world acceleration that
        // changes the frame components.
        Vector3d world = new Vector3d(angularAccelerationWorld)
                .sub(transport(angularVelocityWorld, angularVelocityWorld));
        return toFrame.transform(world);
    }

    /**
     * World acceleration that damps a relative rate about the orthonormal pitch, up and forward
     * axes, each with its own gain. Unlike the heading rate these rates stay finite at the pole.
     */
    public Vector3d poleDamping(Vector3dc relativeRate, double pitchKd, double yawKd, double rollKd) {
        // Projections onto the orthonormal triad need no inverse, so each axis is damped on its
        // own by minus its gain times its component.
        return new Vector3d(pitchAxis).mul(-pitchKd * relativeRate.dot(pitchAxis))
                .fma(-yawKd * relativeRate.dot(levelUp), levelUp)
                .fma(-rollKd * relativeRate.dot(forward), forward);
    }

    // Derivatives of the pitch, heading and forward axes while the body turns at ω, by a central
    // difference over a tiny rotation of the nose and body pitch axis.
    private Vector3d[] axisRates(Vector3dc angularVelocityWorld) {
        double speed = angularVelocityWorld.length();
        // Written as !(speed > 1e-12) so that a NaN speed, like a tiny or infinite one, gives zero
        // axis rates.
        if (!(speed > 1.0e-12) || !Double.isFinite(speed)) {
            return new Vector3d[] {new Vector3d(), new Vector3d(), new Vector3d()};
        }
        double ax = angularVelocityWorld.x() / speed;
        double ay = angularVelocityWorld.y() / speed;
        double az = angularVelocityWorld.z() / speed;
        MouseFlightDirectionFrame ahead = turned(DIFFERENCE_ANGLE, ax, ay, az);
        MouseFlightDirectionFrame behind = turned(-DIFFERENCE_ANGLE, ax, ay, az);
        // The two copies are 2·DIFFERENCE_ANGLE radians apart, which the body turns through in
        // 2·DIFFERENCE_ANGLE/speed seconds; dividing the axis change by that time gives this
        // scale.
        double scale = speed / (2.0 * DIFFERENCE_ANGLE);
        return new Vector3d[] {
                ahead.pitchAxis.sub(behind.pitchAxis, new Vector3d()).mul(scale),
                ahead.headingAxis.sub(behind.headingAxis, new Vector3d()).mul(scale),
                ahead.forward.sub(behind.forward, new Vector3d()).mul(scale)
        };
    }

    private MouseFlightDirectionFrame turned(double angle, double ax, double ay, double az) {
        // Each turned copy recomputes its confidence and pole fallback, so the difference also
        // captures how the heading blend changes with elevation.
        return new MouseFlightDirectionFrame(
                new Vector3d(forward).rotateAxis(angle, ax, ay, az),
                new Vector3d(bodyPitch).rotateAxis(angle, ax, ay, az));
    }

    /** Target elevation minus nose elevation, in radians; positive asks for a positive elevation rate. */
    public double elevationError(Vector3dc targetWorld) {
        // Both elevations are atan2 of the vertical part over the horizontal length, so the target
        // need not be unit length; e.g. a target (0,1,1) is π/4 and a level nose is 0, giving
        // +π/4.
        double targetElevation = Math.atan2(targetWorld.y(), Math.hypot(targetWorld.x(), targetWorld.z()));
        return targetElevation - Math.atan2(forward.y, Math.hypot(forward.x, forward.z));
    }
}
