// Stand-in for the host's class dev.ryanhcode.sable.api.physics.mass.MergedMassTracker (Sable): the mass of a
// sub-level merged with the bodies joined to it; its own blocks stay in their own tracker.
package dev.ryanhcode.sable.api.physics.mass;

import org.joml.Matrix3dc;
import org.joml.Vector3dc;

public class MergedMassTracker implements MassData {
    private final MassTracker selfMassTracker;

    public MergedMassTracker(MassTracker selfMassTracker) {
        this.selfMassTracker = selfMassTracker;
    }

    public MassTracker getSelfMassTracker() {
        return selfMassTracker;
    }

    @Override
    public double getMass() {
        return selfMassTracker.getMass();
    }

    @Override
    public Vector3dc getCenterOfMass() {
        return selfMassTracker.getCenterOfMass();
    }

    @Override
    public Matrix3dc getInertiaTensor() {
        return selfMassTracker.getInertiaTensor();
    }
}
