/*
 * Holds fixed reticle sizes and colors, and turns the on-screen leveling radius into a view angle,
 * falling back to a default angle whenever the result is out of range.
 */
package ace.flight.control;

/** Reticle sizes, colors and leveling angle for mouse flight. */
public final class MouseFlightReticle {
    public static final float REFERENCE_HEIGHT = 1440.0F;
    public static final int TARGET_RADIUS = 29;
    public static final int DEFAULT_TARGET_COLOR = 0x14FF00;
    public static final int DEFAULT_AIRCRAFT_COLOR = 0xFFFFFF;
    public static final int LEVELING_RADIUS = 120;
    // Leveling angle for a 70 degree vertical field of view at the reference height.
    public static final double DEFAULT_LEVELING_ANGLE = Math.atan(0.16666666666666666 * Math.tan(Math.toRadians(35.0)));

    private MouseFlightReticle() {
    }

    public static boolean isValidColor(int rgb) {
        return rgb >= 0 && rgb <= 0xFFFFFF;
    }

    /**
     * The 120-pixel radius scales with height over 1440 (never below a tenth of it), and the focal
     * length comes from half the vertical field of view; at height 1440 and 70 degrees this is
     * atan(120 / (720 / tan 35°)), the default.
     */
    public static double levelingAngle(double verticalFieldOfViewDegrees, double scaledHeight) {
        double height = Math.max(1.0, scaledHeight);
        double radius = LEVELING_RADIUS * Math.max(0.1, height / REFERENCE_HEIGHT);
        double focal = height * 0.5 / Math.tan(Math.toRadians(verticalFieldOfViewDegrees) * 0.5);
        return sanitizeLevelingAngle(Math.atan(radius / focal));
    }

    /**
     * NaN, infinite, or outside 0.1 to 30 degrees all fall back to the default.
     */
    public static double sanitizeLevelingAngle(double value) {
        return Double.isFinite(value) && value >= Math.toRadians(0.1) && value <= Math.toRadians(30.0)
                ? value : DEFAULT_LEVELING_ANGLE;
    }
}
