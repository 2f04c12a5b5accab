/*
 * Builds an immutable vertical approach profile once in plan. heightAt and slopeAt read it
 * piecewise from touchdown outward: the terminal stretch, the rounding, the glide, the entry, and
 * then level at the approach height. The stored lengths are cumulative: roundingLength includes
 * the terminal stretch, descentLength adds the glide and entry, and gateDistance adds the
 * stabilisation leg. withHorizontal replaces only the turn radius and stabilisation leg.
 */
package ace.flight.navigation;

/**
 * Landing approach geometry along the runway course, in distances before touchdown: the gate, a
 * level stabilisation leg, then the descent. The descent is a pitch-over from level onto the glide
 * slope, the straight glide, the rounding (flare) to touchdown sink, and a terminal stretch flown at
 * that sink. The curves are parabolas at the vertical acceleration budget: a slope change Δs at
 * speed v takes Δs·v²/a of distance. Heights are above touchdown.
 */
final class FixedWingApproachGeometry {
    private final double speed;
    private final double radius;
    private final double stabilizationLength;
    private final double height;
    private final double slope;
    private final double touchdownSlope;
    private final double touchdownSink;
    private final double terminalLength;
    /**
     * Distance from touchdown to where the flare starts, including the terminal stretch.
     */
    private final double roundingLength;
    private final double glideLength;
    /**
     * Length of the pitch-over from level onto the descent slope.
     */
    private final double entryLength;
    private final FixedWingLandingBudget budget;

    private FixedWingApproachGeometry(double speed, double radius, double stabilizationLength, double height,
            double slope, double touchdownSlope, double touchdownSink, double terminalLength,
            double roundingLength, double glideLength, double entryLength, FixedWingLandingBudget budget) {
        this.speed = speed;
        this.radius = radius;
        this.stabilizationLength = stabilizationLength;
        this.height = height;
        this.slope = slope;
        this.touchdownSlope = touchdownSlope;
        this.touchdownSink = touchdownSink;
        this.terminalLength = terminalLength;
        this.roundingLength = roundingLength;
        this.glideLength = glideLength;
        this.entryLength = entryLength;
        this.budget = budget;
    }

    static FixedWingApproachGeometry plan(FixedWingGuidance.Settings settings, double speed,
            double landingSpeed, double braking) {
        return plan(settings, speed, landingSpeed, braking, 0.0);
    }

    /**
     * Sized for the faster of speed and landingSpeed, so the curves are never too short for the
     * speed carried. The turn radius is the coordinated turn radius at that speed. The
     * stabilisation leg is the configured distance, or longer when slowing to the landing speed
     * needs it (response travel plus (v² − vl²)/2a). The pitch-over starts early by the longer of
     * the vertical response and extraResponseSeconds.
     */
    static FixedWingApproachGeometry plan(FixedWingGuidance.Settings settings, double speed,
            double landingSpeed, double braking, double extraResponseSeconds) {
        // The landing speed is floored at 1 m/s and falls back to the given speed when not finite;
        // v is never below it.
        double landing = Math.max(1.0, Double.isFinite(landingSpeed) ? landingSpeed : speed);
        double v = Math.max(landing, Double.isFinite(speed) ? speed : landing);
        FixedWingLandingBudget budget = FixedWingLandingBudget.plan(settings, landing)
                .restrict(FixedWingLandingBudget.plan(settings, v));
        double radius = FixedWingGuidance.turnRadius(settings, v);
        double stabilization = settings.stabilizationDistance();
        // Example: v 40, landing 30, axial response 0.5 s and braking 2 m/s² need 20 + (1600 −
        // 900)/4 = 195 m. That replaces a configured 150 m.
        if (v > landing && braking > 0.0) {
            stabilization = Math.max(stabilization, v * settings.axial().responseSeconds()
                    + (v * v - landing * landing) / (2.0 * braking));
        }
        double height = Math.max(0.0, settings.approachHeight());
        double glide = Math.tan(Math.toRadians(settings.glideDegrees()));
        // Touchdown sink: a fifth of the glide's sink rate at landing speed, 0.1 to 0.5 m/s.
        double sink = Math.max(0.1, Math.min(0.5, 0.2 * landing * glide));
        double touchdownSlope = Math.min(glide, sink / landing);
        // Distance needed per unit change of slope at speed v under the budget's vertical
        // acceleration.
        double k = v * v / budget.acceleration();
        // Distance flown during the response delay. It lengthens the pitch-over so the descent
        // starts early enough.
        double lead = v * Math.max(budget.responseSeconds(), Math.max(0.0, extraResponseSeconds));
        double terminal = landing * budget.responseSeconds();
        // With no approach height every descent length is 0, and heightAt returns 0 at every
        // distance.
        if (height <= 0.0) {
            return new FixedWingApproachGeometry(v, radius, stabilization, 0.0, 0.0, 0.0, sink,
                    0.0, 0.0, 0.0, 0.0, budget);
        }
        // Here the terminal and rounding lengths are both height/touchdownSlope and the slope
        // equals the touchdown slope, so heightAt is a single straight line.
        if (touchdownSlope * terminal >= height) {
            // Too low for anything but the terminal sink.
            return new FixedWingApproachGeometry(v, radius, stabilization, height, touchdownSlope,
                    touchdownSlope, sink, height / touchdownSlope, height / touchdownSlope, 0.0, 0.0, budget);
        }
        // Height lost: terminal st·T, rounding (s² − st²)·k/2, entry s·(s·k + lead)/2, glide s·G.
        double slope = glide;
        double rounding = (slope - touchdownSlope) * k;
        double entry = slope * k + lead;
        // Height left after the terminal stretch, the rounding (average slope (s + st)/2) and the
        // entry (slope falling linearly to 0, losing s·entry/2) is flown at the glide slope.
        double glideLength = (height - touchdownSlope * terminal - (slope + touchdownSlope) * rounding / 2.0
                - slope * entry / 2.0) / slope;
        if (glideLength < 0.0) {
            // No room for a straight glide: the steepest slope whose curves alone lose the height,
            // k·s² + (lead/2)·s − c = 0.
            double c = height - touchdownSlope * terminal + touchdownSlope * touchdownSlope * k / 2.0;
            // Taking the positive root keeps the slope positive. The floor at touchdownSlope keeps
            // the rounding length non-negative.
            slope = Math.max(touchdownSlope, (-lead / 2.0 + Math.sqrt(lead * lead / 4.0 + 4.0 * k * c)) / (2.0 * k));
            rounding = (slope - touchdownSlope) * k;
            entry = slope * k + lead;
            glideLength = 0.0;
        }
        return new FixedWingApproachGeometry(v, radius, stabilization, height, slope, touchdownSlope, sink,
                terminal, terminal + rounding, glideLength, entry, budget);
    }

    /** Same vertical profile with another turn radius and stabilisation leg. */
    FixedWingApproachGeometry withHorizontal(double radius, double stabilizationLength) {
        return new FixedWingApproachGeometry(speed, radius, stabilizationLength, height, slope, touchdownSlope,
                touchdownSink, terminalLength, roundingLength, glideLength, entryLength, budget);
    }

    double speed() {
        return speed;
    }

    double radius() {
        return radius;
    }

    double stabilizationLength() {
        return stabilizationLength;
    }

    /** Where the level descent entry begins. */
    double descentLength() {
        // Distance before touchdown where the level entry begins.
        return roundingLength + glideLength + entryLength;
    }

    /** The gate: the stabilisation leg before the descent. */
    double gateDistance() {
        return descentLength() + stabilizationLength;
    }

    double entryLength() {
        return entryLength;
    }

    /** Where the flare begins; the terminal stretch is included. */
    double roundingLength() {
        return roundingLength;
    }

    double terminalLength() {
        return terminalLength;
    }

    /** Sink rate at touchdown, in m/s. */
    double touchdownSink() {
        return touchdownSink;
    }

    FixedWingLandingBudget budget() {
        return budget;
    }

    /** Height above touchdown at this distance before it; level beyond the descent. */
    double heightAt(double distance) {
        double x = Math.max(0.0, distance);
        if (x <= terminalLength) {
            // Straight line at the touchdown slope from touchdown out to the terminal length.
            return touchdownSlope * x;
        }
        double base = touchdownSlope * terminalLength;
        double rounding = roundingLength - terminalLength;
        if (x <= roundingLength) {
            // Reached only when roundingLength > terminalLength, so the division below has a
            // positive denominator. The slope grows linearly, which makes the height quadratic.
            double u = x - terminalLength;
            return base + touchdownSlope * u + (slope - touchdownSlope) * u * u / (2.0 * rounding);
        }
        // base accumulates the height lost over each finished segment; the rounding contributes
        // its average slope times its length.
        base += (slope + touchdownSlope) * rounding / 2.0;
        if (x <= roundingLength + glideLength) {
            return base + slope * (x - roundingLength);
        }
        base += slope * glideLength;
        double u = x - roundingLength - glideLength;
        if (u >= entryLength) {
            return height;
        }
        // The slope falls linearly from s to 0 over the entry, so at u = entryLength the height is
        // base + s·entry/2. This is what plan solves to equal the approach height.
        return base + slope * u - slope * u * u / (2.0 * entryLength);
    }

    /** Height gained per metre farther from touchdown: positive on the descent, 0 when level. */
    double slopeAt(double distance) {
        double x = Math.max(0.0, distance);
        if (x <= terminalLength) {
            return touchdownSlope;
        }
        if (x <= roundingLength) {
            // Only reached with roundingLength > terminalLength, as in heightAt.
            return touchdownSlope + (slope - touchdownSlope) * (x - terminalLength) / (roundingLength - terminalLength);
        }
        if (x <= roundingLength + glideLength) {
            return slope;
        }
        double u = x - roundingLength - glideLength;
        // An entry length of 0 gives u ≥ entryLength at once, so the division happens only for a
        // positive entry length.
        return u >= entryLength ? 0.0 : slope * (1.0 - u / entryLength);
    }
}
