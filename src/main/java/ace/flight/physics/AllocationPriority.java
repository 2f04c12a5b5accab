/*
 * Chooses how the allocator trades force error against torque error. It also supplies the shared
 * vector error and the tolerance helpers used to judge whether torque or force was met. Each
 * tolerance is 0.1% of the requested magnitude, with a fixed floor.
 */
package ace.flight.physics;

/**
 * BALANCED minimises the whole wrench error at once; TORQUE_PRIORITY meets torque first and then
 * the best force within that torque.
 */
public enum AllocationPriority {
    BALANCED,
    TORQUE_PRIORITY;

    /**
     * Unknown ids fall back to BALANCED.
     */
    public static AllocationPriority fromId(int id) {
        AllocationPriority[] values = values();
        // Negative ids and ids past the last constant, such as -1 or 2, both give BALANCED.
        return id >= 0 && id < values.length ? values[id] : BALANCED;
    }

    /**
     * Euclidean distance between the first three entries of actual and target.
     */
    public static double error(double[] actual, double[] target) {
        // Only the first three entries are used, so longer arrays are compared on those alone, and
        // shorter ones throw.
        double dx = actual[0] - target[0], dy = actual[1] - target[1], dz = actual[2] - target[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * max(0.05, 0.1% of |T|): a request of 100 gives 0.1.
     */
    public static double torqueTolerance(double[] requestedTorque) {
        // Comparing against a zero vector gives the torque magnitude. A magnitude of 30 gives
        // 0.03, which the floor raises to 0.05.
        return Math.max(0.05, 0.001 * error(requestedTorque, new double[3]));
    }

    /**
     * max(1, 0.1% of |F|): a request of 5000 gives 5.
     */
    public static double forceTolerance(double[] requestedForce) {
        // A force of 400 gives 0.4, which the floor raises to 1.
        return Math.max(1.0, 0.001 * error(requestedForce, new double[3]));
    }
}
