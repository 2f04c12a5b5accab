/*
 * One physics-thread sample of the controlled craft: status and reason, identity, timestamp, world
 * position and velocity, orientation and body angular rate. The helpers derive freshness, speed
 * and body-frame velocity from these fields on each call.
 */
package ace.flight.navigation;

import java.util.UUID;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Immutable sample of the controlled craft, taken on the physics thread. The quaternion turns body
 * into world axes; angular velocity is in body axes, position and velocity in world axes.
 */
public record NavigationVehicleStateSnapshot(Status status, String reason, String dimensionId, UUID structureId,
        long sampledNanos, double physicsTimeSeconds,
        double positionX, double positionY, double positionZ,
        double worldVelocityX, double worldVelocityY, double worldVelocityZ,
        double quaternionX, double quaternionY, double quaternionZ, double quaternionW,
        double bodyAngularVelocityX, double bodyAngularVelocityY, double bodyAngularVelocityZ) {
    public enum Status {AVAILABLE, UNAVAILABLE}

    public boolean available() {
        return status == Status.AVAILABLE;
    }

    /** A sample stamped after nowNanos has a negative age and counts as fresh. */
    public boolean isFreshAt(long nowNanos, long maxAgeNanos) {
        // Example: a sample taken at 1000 and checked at 1500 with a max age of 500 is fresh;
        // checked at 1501 it is stale.
        return nowNanos - sampledNanos <= maxAgeNanos;
    }

    public double worldSpeed() {
        return Math.sqrt(worldVelocityX * worldVelocityX + worldVelocityY * worldVelocityY
                + worldVelocityZ * worldVelocityZ);
    }

    /** Rotates a world-frame vector into body axes (inverse of the orientation). */
    public Vector3d worldToBody(double x, double y, double z) {
        // The quaternion is normalized on every call, so a slightly drifted length still rotates
        // without scaling. transformInverse applies the inverse rotation.
        return new Quaterniond(quaternionX, quaternionY, quaternionZ, quaternionW).normalize()
                .transformInverse(new Vector3d(x, y, z));
    }

    /**
     * Each component getter repeats the full rotation and keeps one axis. worldToBody on the world
     * velocity gives all three at once.
     */
    public double bodyVelocityX() {
        return worldToBody(worldVelocityX, worldVelocityY, worldVelocityZ).x;
    }

    public double bodyVelocityY() {
        return worldToBody(worldVelocityX, worldVelocityY, worldVelocityZ).y;
    }

    public double bodyVelocityZ() {
        return worldToBody(worldVelocityX, worldVelocityY, worldVelocityZ).z;
    }
}
