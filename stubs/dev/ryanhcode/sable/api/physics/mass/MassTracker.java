// Stand-in for the host's class dev.ryanhcode.sable.api.physics.mass.MassTracker (Sable): the mass properties a
// sub-level keeps for its blocks.
package dev.ryanhcode.sable.api.physics.mass;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class MassTracker implements MassData {
    private double mass = 1.0;
    private final Vector3d centerOfMass = new Vector3d();
    private final Matrix3d inertiaTensor = new Matrix3d();

    @Override
    public double getMass() {
        return mass;
    }

    @Override
    public Vector3dc getCenterOfMass() {
        return centerOfMass;
    }

    @Override
    public Matrix3dc getInertiaTensor() {
        return inertiaTensor;
    }

    /** Moves the center of mass to the given point, mass and inertia kept. */
    public void moveCenterOfMass(Vector3dc centerOfMass) {
        this.centerOfMass.set(centerOfMass);
    }

    /** Sets what the blocks add up to: mass, center of mass and inertia about it. */
    public void set(double mass, Vector3dc centerOfMass, Matrix3dc inertiaTensor) {
        this.mass = mass;
        this.centerOfMass.set(centerOfMass);
        this.inertiaTensor.set(inertiaTensor);
    }
}
