// Stand-in for the host's class dev.ryanhcode.sable.api.physics.mass.MergedMassTracker (Sable): the mass of a sub-level
// merged with the bodies joined to it; its own blocks stay in their own tracker. Nothing is joined in the stand-in, so
// it reads as its own tracker.
package dev.ryanhcode.sable.api.physics.mass;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Matrix3dc;
import org.joml.Vector3dc;

public class MergedMassTracker implements MassData {
    private final MassTracker selfTracker;

    public MergedMassTracker(ServerSubLevel subLevel, MassTracker selfTracker) {
        this.selfTracker = selfTracker;
    }

    public MassTracker getSelfMassTracker() {
        return selfTracker;
    }

    @Override
    public double getMass() {
        return selfTracker.getMass();
    }

    @Override
    public Vector3dc getCenterOfMass() {
        return selfTracker.getCenterOfMass();
    }

    @Override
    public Matrix3dc getInertiaTensor() {
        return selfTracker.getInertiaTensor();
    }
}
