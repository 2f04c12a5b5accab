/*
 * Checks DirectionalBrakingFeedback, which learns how much deceleration an axis actually delivers
 * while braking. It keeps a separate estimate for positive and negative motion. observe takes the
 * state, the rate before and after a step, the command, the configured brake and the step length.
 * It returns a new State, or the same instance when the step teaches nothing, so callers must keep
 * the returned value.
 */
package ace.flight.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DirectionalBrakingFeedbackTest {

    @Test
    void learnsTheDecelerationTheAxisDeliversPerDirection() {
        double dt = 0.05;
        DirectionalBrakingFeedback.State state = DirectionalBrakingFeedback.State.empty();
        // Full configured brake 4 is commanded against a positive rate; the axis delivers 2.5.
        state = DirectionalBrakingFeedback.observe(state, 2.0, 2.0 - 2.5 * dt, -4.0, 4.0, dt);
        assertTrue(Double.isNaN(state.observed(1.0)));
        state = DirectionalBrakingFeedback.observe(state, 2.0, 2.0 - 2.5 * dt, -4.0, 4.0, dt);
        assertEquals(2.5, state.observed(1.0), 1.0e-9);
        assertTrue(Double.isNaN(state.observed(-1.0)));
        // The response weakens to 1.0; the estimate follows within a few seconds.
        for (int i = 0; i < 80; i++) {
            state = DirectionalBrakingFeedback.observe(state, 2.0, 2.0 - 1.0 * dt, -4.0, 4.0, dt);
        }
        assertEquals(1.0, state.observed(1.0), 0.05);
        // Negative motion is learnt apart. Half the brake commanded and 60% of it delivered gives
        // 60% of the configured brake.
        state = DirectionalBrakingFeedback.observe(state, -1.0, -1.0 + 1.2 * dt, 2.0, 4.0, dt);
        state = DirectionalBrakingFeedback.observe(state, -1.0, -1.0 + 1.2 * dt, 2.0, 4.0, dt);
        assertEquals(2.4, state.observed(-1.0), 1.0e-9);
        assertEquals(1.0, state.observed(1.0), 0.05);
    }

    @Test
    void onlyUsableBrakingStepsTeach() {
        double dt = 0.05;
        DirectionalBrakingFeedback.State state = DirectionalBrakingFeedback.observe(
                DirectionalBrakingFeedback.State.empty(), 1.0, 0.9, -4.0, 4.0, dt);
        // Pushing along the motion, a weak command, no motion and an overlong step are ignored.
        assertSame(state, DirectionalBrakingFeedback.observe(state, 1.0, 1.1, 4.0, 4.0, dt));
        assertSame(state, DirectionalBrakingFeedback.observe(state, 1.0, 1.0, -0.5, 4.0, dt));
        assertSame(state, DirectionalBrakingFeedback.observe(state, 0.02, 0.0, -4.0, 4.0, dt));
        assertSame(state, DirectionalBrakingFeedback.observe(state, 1.0, 0.9, -4.0, 4.0, 0.5));
        // A command beyond the configured brake counts as the brake, and help beyond the command
        // (drag) is no authority: both samples come out as the configured 4.
        DirectionalBrakingFeedback.State over = DirectionalBrakingFeedback.observe(
                DirectionalBrakingFeedback.State.empty(), 1.0, 1.0 - 4.0 * dt, -8.0, 4.0, dt);
        over = DirectionalBrakingFeedback.observe(over, 1.0, 1.0 - 6.0 * dt, -4.0, 4.0, dt);
        assertEquals(4.0, over.observed(1.0), 1.0e-9);
    }
}
