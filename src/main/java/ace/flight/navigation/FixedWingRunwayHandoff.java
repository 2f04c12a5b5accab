/*
 * The state the craft has when the intercept hands over to the runway capture: the offset from the
 * line, the velocity and the heading rate. reserve turns that state into the along-course distance
 * the capture needs. arcEntry predicts the state at the end of the intercept's last arc, adding
 * excessRate's rate beyond the plan to the arc rate.
 */
package ace.flight.navigation;

import org.joml.Vector3d;

/**
 * State the intercept hands to the runway capture: the horizontal cross-track offset from the
 * runway line, the world velocity and the heading rate (rotateY sense, rad/s).
 */
record FixedWingRunwayHandoff(Vector3d cross, Vector3d velocity, double headingRate) {

    /** Along-course distance the capture needs to settle this state onto the line. */
    double reserve(FixedWingGuidance.Settings settings, Vector3d course, double tolerance, double plannedSpeed) {
        return FixedWingRunwayCapture.straightReserve(settings, course, cross, velocity, headingRate, tolerance,
                plannedSpeed);
    }

    /**
     * Handoff forecast where the last arc (radius, sense as in the intercept plan: centre on the
     * course's left perpendicular for sense 1) meets the runway course. The craft is still turning
     * at the arc rate −sense·v/r plus the excess, and is seen up to one step late, so it has turned
     * past the course by rate·step and drifted r·(1 − cos(v·step/r)) toward the centre. The radial
     * offset is taken outside the arc. The velocity is the course turned by that overshoot and the
     * slip (nose-to-track angle).
     */
    static FixedWingRunwayHandoff arcEntry(FixedWingGuidance.Settings settings, Vector3d course, double speed,
            double radius, int sense, double offset, double slip, double excessRate, double stepSeconds) {
        Vector3d side = new Vector3d(-course.z, 0.0, course.x);
        double v = Math.max(0.0, speed);
        // A positive sense puts the centre on the left, which in rotateY terms is a negative
        // heading rate. A zero radius means no arc rate.
        double arcRate = radius > 1.0e-9 ? -sense * v / radius : 0.0;
        double rate = arcRate + excessRate;
        double step = Math.max(0.0, stepSeconds);
        // For example, r 200, v 40 and a 0.1 s step give an arc angle of 0.02 rad and a drift of
        // 200·(1 − cos 0.02), about 0.04 m toward the centre.
        double drift = radius > 1.0e-9 ? radius * (1.0 - Math.cos(v * step / radius)) : 0.0;
        // The offset pushes the craft outward, away from the centre, whatever its sign, while the
        // drift pulls it back in along the same side axis.
        Vector3d cross = new Vector3d(side).mul(sense * (drift - Math.abs(offset)));
        // The velocity is the course turned by the overshoot (rate × step) plus the slip, scaled
        // to v.
        Vector3d velocity = new Vector3d(course.x, 0.0, course.z).normalize().rotateY(rate * step + slip).mul(v);
        return new FixedWingRunwayHandoff(cross, velocity, rate);
    }

    /** Heading rate beyond the expected one; the whole rate when nothing finite is expected. */
    static double excessRate(double headingRate, double expected) {
        // With a finite expectation only the surplus counts, so a craft flying the planned arc
        // rate gives 0.
        return Double.isFinite(expected) ? headingRate - expected : headingRate;
    }
}
