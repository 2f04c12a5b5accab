/*
 * Carries the approach glide-slope angle in whole degrees, 1 to 20, with 5 as the default. The
 * constructor applies the same check as valid, so no instance holds an out-of-range angle.
 */
package ace.flight.navigation;

/** Glide-slope angle of the landing approach, in whole degrees below the horizon. */
public record FixedWingGlideAngle(int degrees) {
    public static final int MINIMUM = 1;
    public static final int MAXIMUM = 20;
    public static final FixedWingGlideAngle DEFAULT = new FixedWingGlideAngle(5);

    public FixedWingGlideAngle {
        if (!valid(degrees)) {
            throw new IllegalArgumentException("invalid_fixed_wing_glide_angle");
        }
    }

    public static boolean valid(int degrees) {
        return degrees >= MINIMUM && degrees <= MAXIMUM;
    }
}
