/*
 * Tuning limits for sampling trajectories; the constructor rejects any field that is not finite,
 * positive and in range.
 */
package ace.flight.navigation.trajectory;

public record NavigationTrajectoryOptions(int maxPoints, double maxDistance, double maxStep, double chordError, int orbitRevolutions) {
    public static final NavigationTrajectoryOptions DEFAULT = new NavigationTrajectoryOptions(2_048, 8_192.0, 8.0, 0.15, 1);
    /**
     * maxPoints must be 2 to 16,384 and orbitRevolutions 1 to 8.
     */
    public NavigationTrajectoryOptions { if (maxPoints < 2 || maxPoints > 16_384 || !Double.isFinite(maxDistance) || maxDistance <= 0 || !Double.isFinite(maxStep) || maxStep <= 0 || !Double.isFinite(chordError) || chordError <= 0 || orbitRevolutions < 1 || orbitRevolutions > 8) throw new IllegalArgumentException("invalid_trajectory_options"); }
}
