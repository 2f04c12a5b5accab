/*
 * Checks MouseFlightDirectionFrame, built from a nose direction and a pitch axis. The frame
 * converts an angular velocity into elevation, heading and bank rates (rates) and back again
 * (worldMotion), and differentiates those rates (rateDerivative, transport). Near the vertical it
 * degrades, as reported by confidence. Reference values come from central differences over a
 * Rodrigues rotation written here, independent of the frame's own rotation code. Away from the
 * pole confidence is 1 and heading turns about world up; one degree from vertical it is 0 and the
 * frame is orthonormal; in between, the blended frame must still invert exactly.
 */
package ace.flight.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.junit.jupiter.api.Test;

class MouseFlightDirectionFrameTest {

    /**
     * Central-difference step; its truncation error is of order H² ≈ 1e-10, far inside the 1e-6
     * and 1e-5 tolerances.
     */
    private static final double H = 1.0e-5;

    @Test
    void ratesAreElevationHeadingAndBankOfTheNose() {
        Vector3d forward = direction(Math.toRadians(30.0), Math.toRadians(40.0));
        // The nose crossed with world up gives the level pitch axis of an unbanked craft.
        Vector3d pitch = forward.cross(0.0, 1.0, 0.0, new Vector3d()).normalize();
        MouseFlightDirectionFrame frame = new MouseFlightDirectionFrame(forward, pitch);
        Vector3d omega = new Vector3d(0.3, -0.2, 0.5);
        Vector3d rates = frame.rates(omega);

        Vector3d ahead = turn(forward, omega, H);
        Vector3d behind = turn(forward, omega, -H);
        // Elevation rate estimated as (elevation at +H − elevation at −H) / 2H along the rotation
        // by omega.
        assertEquals((elevation(ahead) - elevation(behind)) / (2 * H), rates.x, 1.0e-6);
        // Heading turns about world up: a positive rate swings the nose from +z toward +x.
        assertEquals((heading(ahead) - heading(behind)) / (2 * H), rates.y, 1.0e-6);
        assertEquals(1.0, frame.confidence());
        assertClose(new Vector3d(0.0, 1.0, 0.0), frame.headingAxis(), 1.0e-12);
        // worldMotion undoes rates exactly, recovering omega.
        assertClose(omega, frame.worldMotion(rates), 1.0e-12);
        // The error is the difference of elevations, whatever the target's heading.
        assertEquals(Math.toRadians(10.0 - 30.0),
                frame.elevationError(direction(Math.toRadians(10.0), Math.toRadians(-120.0))), 1.0e-12);
    }

    @Test
    void rateDerivativeFollowsTheFrameTurningWithTheBody() {
        Vector3d forward = direction(Math.toRadians(50.0), Math.toRadians(-70.0));
        // Crossing the nose with a tilted up vector gives a pitch axis that is perpendicular to
        // the nose but not level, so the derivative is checked for a banked frame.
        Vector3d pitch = new Vector3d(forward).cross(0.2, 1.0, 0.1).normalize();
        Vector3d omega = new Vector3d(0.4, 0.7, -0.3);
        Vector3d alpha = new Vector3d(-1.0, 0.5, 2.0);
        MouseFlightDirectionFrame frame = new MouseFlightDirectionFrame(forward, pitch);

        // Frames rebuilt from nose and pitch axis both turned by ±H, and fed omega ± H·alpha, give
        // the rates just after and just before; their central difference is the numeric rate
        // derivative.
        Vector3d later = new MouseFlightDirectionFrame(turn(forward, omega, H), turn(pitch, omega, H))
                .rates(new Vector3d(omega).fma(H, alpha));
        Vector3d earlier = new MouseFlightDirectionFrame(turn(forward, omega, -H), turn(pitch, omega, -H))
                .rates(new Vector3d(omega).fma(-H, alpha));
        Vector3d numeric = later.sub(earlier).div(2 * H);
        assertClose(numeric, frame.rateDerivative(alpha, omega), 1.0e-5);

        // Commanding worldMotion(a) plus the transport term yields exactly the rate derivatives a.
        Vector3d wanted = new Vector3d(0.8, -0.6, 0.25);
        // Adding transport(omega, omega) cancels the part of the rate derivative caused by the
        // frame turning with the body, leaving exactly the wanted rate derivatives.
        Vector3d world = frame.worldMotion(wanted).add(frame.transport(omega, omega));
        assertClose(wanted, frame.rateDerivative(world, omega), 1.0e-6);
    }

    @Test
    void nearThePoleTheFrameTurnsOrthonormalAndStaysFinite() {
        // One degree from straight up the level heading rate of a sideways turn would be ~57x the
        // turn rate; with confidence 0 the frame is pitch, level up, forward instead.
        Vector3d forward = direction(Math.toRadians(89.0), 0.0);
        Vector3d pitch = forward.cross(0.0, 1.0, 0.0, new Vector3d()).normalize();
        MouseFlightDirectionFrame frame = new MouseFlightDirectionFrame(forward, pitch);
        assertEquals(0.0, frame.confidence());
        // At confidence 0 the heading axis is perpendicular to the nose instead of being world up.
        assertEquals(0.0, frame.headingAxis().dot(forward), 1.0e-12);
        Vector3d omega = new Vector3d(0.0, 0.0, 1.0);
        // A unit omega gives unit-length rates, as it must when the frame is orthonormal.
        assertEquals(1.0, frame.rates(omega).length(), 1.0e-9);
        assertClose(omega, frame.worldMotion(frame.rates(omega)), 1.0e-12);
        // Of the three gains only two are checked: the component along the nose is −4 times
        // omega's, and the component along the pitch axis is −2 times.
        Vector3d damping = frame.poleDamping(new Vector3d(0.3, 0.2, 0.1), 2.0, 3.0, 4.0);
        assertEquals(-4.0 * forward.dot(0.3, 0.2, 0.1), damping.dot(forward), 1.0e-12);
        assertEquals(-2.0 * pitch.dot(0.3, 0.2, 0.1), damping.dot(pitch), 1.0e-12);

        // In the fade between 2° and 8° the blended frame still inverts cleanly.
        MouseFlightDirectionFrame fading = new MouseFlightDirectionFrame(direction(Math.toRadians(85.0), 1.0), pitch);
        assertTrue(fading.confidence() > 0.0 && fading.confidence() < 1.0);
        Vector3d rates = fading.rates(omega);
        // Blending keeps the rates for a unit omega under length 3 even this close to vertical.
        assertTrue(rates.length() < 3.0);
        assertClose(omega, fading.worldMotion(rates), 1.0e-12);

        // Straight up the body's pitch axis across the nose stands in for the level one.
        MouseFlightDirectionFrame vertical = new MouseFlightDirectionFrame(
                new Vector3d(0.0, 1.0, 0.0), new Vector3d(0.6, 0.3, 0.8));
        // Straight up, the given axis (0.6, 0.3, 0.8) loses its component along the nose, leaving
        // (0.6, 0, 0.8), already unit length since 0.36 + 0.64 = 1.
        assertClose(new Vector3d(0.6, 0.0, 0.8), vertical.pitchAxis(), 1.0e-12);
        // With zero omega and the nose exactly vertical, the derivative must stay finite and must
        // not divide by a vanishing horizontal length.
        assertTrue(vertical.rateDerivative(new Vector3d(1.0, 0.0, 0.0), new Vector3d()).isFinite());
    }

    private static Vector3d direction(double elevation, double heading) {
        // Elevation is measured from the horizontal plane and heading from +z toward +x, matching
        // the inverse helpers below.
        return new Vector3d(Math.cos(elevation) * Math.sin(heading), Math.sin(elevation),
                Math.cos(elevation) * Math.cos(heading));
    }

    private static double elevation(Vector3d v) {
        return Math.atan2(v.y, Math.hypot(v.x, v.z));
    }

    private static double heading(Vector3d v) {
        return Math.atan2(v.x, v.z);
    }

    // Rotation by omega over time t (Rodrigues), independent of the frame's own rotation code.
    private static Vector3d turn(Vector3dc v, Vector3dc omega, double t) {
        double angle = omega.length() * t;
        Vector3d k = new Vector3d(omega).normalize();
        Vector3d kxv = k.cross(v, new Vector3d());
        // v·cos θ + (k × v)·sin θ + k(k·v)(1 − cos θ) with θ = |omega|·t; omega must be non-zero,
        // since normalising a zero vector gives NaN.
        return new Vector3d(v).mul(Math.cos(angle)).fma(Math.sin(angle), kxv)
                .fma(k.dot(v) * (1.0 - Math.cos(angle)), k);
    }

    private static void assertClose(Vector3dc expected, Vector3dc actual, double tolerance) {
        // The message supplier is evaluated only when the check fails.
        assertTrue(expected.distance(actual) <= tolerance, () -> "expected " + expected + " but was " + actual);
    }
}
