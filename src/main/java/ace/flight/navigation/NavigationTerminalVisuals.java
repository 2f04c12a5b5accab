/*
 * Turns the terminal's enabled flag and task phase into blockstate values. working picks the
 * animated phases, frame maps elapsed ticks to a looping frame, and progress scales a percentage
 * to bar segments. All three are pure functions of their arguments.
 */
package ace.flight.navigation;

/**
 * Blockstate values of the terminal: the screen animates while a task is under way, and a bar
 * shows the task's progress while it runs, holds or has completed.
 */
public final class NavigationTerminalVisuals {
    /** Animation frames, as the terminal block's ANIMATION_FRAME property counts them (0..FRAMES-1). */
    public static final int FRAMES = 8;
    /** Game ticks each frame is shown. */
    public static final int TICKS_PER_FRAME = 2;
    /** Highest value of the block's PROGRESS property: a full bar. */
    public static final int PROGRESS_STEPS = 8;

    private NavigationTerminalVisuals() {
    }

    public static boolean working(boolean enabled, NavigationTaskPhase phase) {
        // READY, PAUSED, PREEMPTED, BLOCKED and COMPLETED don't animate.
        return enabled && switch (phase) {
            case STARTING, WAITING_REFERENCE, RUNNING, HOLDING -> true;
            default -> false;
        };
    }

    /** The frame shown elapsedTicks after the animation started; it loops. */
    public static int frame(long elapsedTicks) {
        // floorMod keeps the frame in 0..7 even for negative ticks. Example: 37 ticks is step 18,
        // which is frame 2.
        return (int) Math.floorMod(elapsedTicks / TICKS_PER_FRAME, (long) FRAMES);
    }

    /** Bar segments lit for a percentage, rounded down; an empty bar while disabled or idle. */
    public static int progress(boolean enabled, NavigationTaskPhase phase, int percent) {
        if (!enabled || (phase != NavigationTaskPhase.RUNNING && phase != NavigationTaskPhase.HOLDING
                && phase != NavigationTaskPhase.COMPLETED)) {
            return 0;
        }
        // Clamping first turns out-of-range input into an empty or full bar. Example: 62 percent
        // gives 62*8/100 = 4 segments.
        return Math.clamp(percent, 0, 100) * PROGRESS_STEPS / 100;
    }
}
