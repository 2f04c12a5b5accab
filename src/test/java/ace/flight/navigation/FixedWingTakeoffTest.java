/*
 * Flies a scripted takeoff through FixedWingTakeoffTransition in three 0.05 s loops: a ground roll
 * up to vr, a climb to takeoffHeight until levelled, and a cruise toward a waypoint. The test
 * integrates position itself; the transition supplies only filtered pitch, and FixedWingGuidance
 * supplies the turn and climb limits. Each loop starts at the tick where the previous one stopped,
 * so the time passed to the transition keeps increasing.
 */
package ace.flight.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.physics.FixedWingPerformance;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class FixedWingTakeoffTest {
    private static final double DT = 0.05;

    @Test
    void rollsClimbsLevelsOffAndCruisesToTheWaypoint() {
        FixedWingGuidance.Settings settings = new FixedWingGuidance.Settings(
                new FixedWingPerformance.Estimate(true, 20.0, 25.0), 9.81, 30.0, 15.0, 40, 0);
        FixedWingTakeoffTransition transition = new FixedWingTakeoffTransition();
        Vector3d origin = new Vector3d(0.0, 64.0, 0.0);
        Vector3d position = new Vector3d(origin);
        Vector3d heading = new Vector3d(0.0, 0.0, -1.0);
        Vector3d velocity = new Vector3d();
        double speed = 0.0;
        int tick = 0;
        // Ground roll: both filters are held level until rotation speed.
        for (; speed < settings.performance().vr(); tick++) {
            transition.pitch(0.0, tick * DT, 0L);
            transition.pathPitch(0.0, tick * DT, 0L);
            speed = FixedWingSegmentSpeed.slew(speed, 30.0, 3.0, DT);
            position.fma(DT, velocity.set(heading).mul(speed));
        }
        assertEquals(64.0, position.y, 1.0e-9);
        // Climb to the takeoff height and level off.
        double highest = position.y;
        double steepest = 0.0;
        boolean levelled = false;
        for (int end = tick + 1200; tick < end && !levelled; tick++) {
            // Height still to climb, positive below the target; it reaches zero at the takeoff
            // height.
            double height = origin.y + settings.takeoffHeight() - position.y;
            transition.pathPitch(FixedWingTakeoffTransition.targetPathPitch(settings, speed, speed, height,
                    velocity.y, 0.0), tick * DT, 0L);
            // Clamps the filtered path pitch to the takeoff climb limit. steepest is later
            // compared with climbDegrees to 1e-6, so the climb must actually reach that limit.
            double pitch = transition.limitPathPitch(FixedWingGuidance.takeoffClimbLimitRadians(settings, speed));
            speed = FixedWingSegmentSpeed.slew(speed, 30.0, 2.0, DT);
            velocity.set(heading).mul(Math.cos(pitch) * speed);
            velocity.y = Math.sin(pitch) * speed;
            position.fma(DT, velocity);
            highest = Math.max(highest, position.y);
            steepest = Math.max(steepest, pitch);
            // Levelled requires being within 1 m of the target height, the transition reporting
            // levelled, and a vertical speed of at most 0.5.
            levelled = Math.abs(height) < 1.0 && transition.levelled() && Math.abs(velocity.y) <= 0.5;
        }
        assertTrue(levelled);
        // Allows an overshoot of less than 1 m above the takeoff height.
        assertTrue(highest < origin.y + settings.takeoffHeight() + 1.0);
        assertEquals(Math.toRadians(settings.climbDegrees()), steepest, 1.0e-6);
        // Cruise toward a waypoint off to the side, turning no faster than the bank allows.
        Vector3d waypoint = new Vector3d(600.0, 120.0, -500.0);
        Vector3d forward = new Vector3d(velocity).normalize();
        double closest = Double.POSITIVE_INFINITY;
        // Stops once within 5 m of the waypoint or after 2400 ticks.
        for (int end = tick + 2400; tick < end && closest > 5.0; tick++) {
            FixedWingGuidance.Target target = FixedWingGuidance.toward(settings, position, forward, waypoint,
                    speed, speed);
            // The heading turns by at most rateLimit × DT radians per tick. Pitch is then taken
            // from the target's y, so the craft climbs toward the 120 m waypoint while it turns.
            Vector3d horizontal = FixedWingGuidance.steer(forward, target.direction(),
                    FixedWingTurnGuidance.rateLimit(settings, speed) * DT);
            double pitch = Math.asin(target.direction().y);
            forward.set(horizontal).mul(Math.cos(pitch));
            forward.y = Math.sin(pitch);
            position.fma(DT * speed, forward);
            closest = Math.min(closest, position.distance(waypoint));
        }
        assertTrue(closest <= 5.0);
    }
}
