/*
 * Holds a validated landing pitch and builds a flight direction from it. apply keeps the
 * horizontal heading of a given path and sets the vertical part from the pitch.
 */
package ace.flight.navigation;

import org.joml.Vector3d;

/** Nose pitch held on final and through touchdown, in whole degrees above the horizon. */
public record FixedWingLandingPitch(int degrees) {
    public static final int MINIMUM = 0;
    public static final int MAXIMUM = 20;
    public static final FixedWingLandingPitch DEFAULT = new FixedWingLandingPitch(4);

    public FixedWingLandingPitch {
        if (!valid(degrees)) {
            throw new IllegalArgumentException("invalid_fixed_wing_landing_pitch");
        }
    }

    public static boolean valid(int degrees) {
        return degrees >= MINIMUM && degrees <= MAXIMUM;
    }

    /** Keeps the heading of {@code path} and replaces its pitch; the result is a unit vector. */
    public Vector3d apply(Vector3d path) {
        // Dropping y leaves only the heading. After normalizing, a horizontal length of cos(pitch)
        // and y = sin(pitch) give unit length; for example, 4° gives y ≈ 0.0698.
        Vector3d result = new Vector3d(path.x, 0.0, path.z);
        // A vertical or zero path has no heading, so +X stands in.
        if (result.lengthSquared() < 1.0e-12) {
            result.set(1.0, 0.0, 0.0);
        }
        double pitch = Math.toRadians(degrees);
        result.normalize().mul(Math.cos(pitch));
        result.y = Math.sin(pitch);
        return result;
    }
}
