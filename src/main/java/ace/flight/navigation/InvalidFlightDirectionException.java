/*
 * Checks a flight-direction command in one pass and, if any rule fails, builds an exception that
 * carries every broken rule and a printable copy of the inputs. validate gathers rule tokens in a
 * fixed order and returns null when none fire, so callers test the result and throw it themselves.
 * A caller can chain at(...) to record where the command came from before throwing. The message,
 * violations() and attempt() are fixed at construction, and only the generation context can change
 * afterwards.
 */
package ace.flight.navigation;

import java.util.ArrayList;
import java.util.Locale;

/** A flight-direction command that breaks the direction rules; lists every rule it breaks. */
public final class InvalidFlightDirectionException extends IllegalArgumentException {
    /**
     * Comma-joined rule tokens in check order, for example
     * "invalid_throttle,bank_limit_out_of_range"; never empty, because validate returns null
     * before building an exception with no tokens.
     */
    private final String violations;
    /**
     * Every input formatted with Locale.ROOT, so decimal separators do not depend on the server's
     * locale. The direct orbit appears only as whether one was present.
     */
    private final String attempt;
    /**
     * Volatile so that a context set by at() on one thread is seen by another thread that reads
     * it. It stays "" until at() is called.
     */
    private volatile String generationContext = "";

    private InvalidFlightDirectionException(String violations, String attempt) {
        super("invalid_flight_direction:" + violations);
        this.violations = violations;
        this.attempt = attempt;
    }

    /**
     * Returns null for a valid command. The direction must be finite and not zero, the throttle
     * finite and not negative, the bank limit in [0, 90] degrees, the turn values and turn motion
     * finite with the turn bank inside ±90°, and a direct orbit only on a tracking airborne command.
     */
    public static InvalidFlightDirectionException validate(boolean tracking, double x, double y, double z,
            double throttle, boolean level, double bankLimitDegrees, double turnRateWorldY, double turnBankRadians,
            boolean groundRoll, boolean landingApproach, CreativeOrbitGuidance.Command directOrbit,
            FollowHeadingGuidance.Motion turnMotion) {
        // Collects every failing rule instead of stopping at the first one, so a single exception
        // reports them all.
        ArrayList<String> found = new ArrayList<>();
        // Nested hypot gives the 3D length without overflowing in the intermediate squares. Finite
        // components near Double.MAX_VALUE can still make the length infinite, and the degenerate
        // check catches that.
        double length = Math.hypot(Math.hypot(x, y), z);
        // The non-finite check comes first, and the degenerate check sits on the else branch, so a
        // NaN component is reported only as non_finite_direction. A zero vector (0,0,0) gives
        // length 0 and is reported as degenerate_direction.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) found.add("non_finite_direction");
        else if (!(length > 0.0) || !Double.isFinite(length)) found.add("degenerate_direction");
        // The negated comparison also rejects NaN, because NaN >= 0 is false. Positive infinity
        // passes the comparison and is caught by the isFinite test.
        if (!(throttle >= 0.0) || !Double.isFinite(throttle)) found.add("invalid_throttle");
        // Both ends are inclusive, so 0 and 90 pass. NaN fails both comparisons and is reported.
        if (!(bankLimitDegrees >= 0.0 && bankLimitDegrees <= 90.0)) found.add("bank_limit_out_of_range");
        if (!Double.isFinite(turnRateWorldY)) found.add("non_finite_turn_rate");
        // Math.abs of NaN or of an infinity fails the comparison, so a non-finite bank is reported
        // as out of range.
        if (!(Math.abs(turnBankRadians) <= Math.PI / 2)) found.add("turn_bank_out_of_range");
        if (!turnMotion.rate().isFinite() || !turnMotion.acceleration().isFinite()) found.add("non_finite_turn_motion");
        // A direct orbit is allowed only on a tracking command that is neither rolling on the
        // ground nor on a landing approach.
        if (directOrbit != null && (!tracking || groundRoll || landingApproach))
            found.add("direct_orbit_requires_airborne_tracking");
        if (found.isEmpty()) return null;
        // The message is "invalid_flight_direction:" followed by the joined tokens.
        return new InvalidFlightDirectionException(String.join(",", found), String.format(Locale.ROOT,
                "tracking=%s direction=(%s,%s,%s) throttle=%s level=%s bankLimitDeg=%s turnRateWorldY=%s"
                        + " turnBankRad=%s groundRoll=%s landingApproach=%s directOrbit=%s turnMotion=%s",
                tracking, x, y, z, throttle, level, bankLimitDegrees, turnRateWorldY, turnBankRadians, groundRoll,
                landingApproach, directOrbit != null, turnMotion));
    }

    /** Records where the command was generated and returns this exception for rethrowing. */
    public InvalidFlightDirectionException at(String context) {
        // Overwrites any earlier context and returns the same instance, so a caller can write
        // throw ex.at(context).
        generationContext = context;
        return this;
    }

    public String violations() { return violations; }

    public String attempt() { return attempt; }

    public String generationContext() { return generationContext; }
}
