// Stand-in for the host's interface dev.ryanhcode.sable.api.physics.mass.MassData (Sable): a body's mass properties.
package dev.ryanhcode.sable.api.physics.mass;

import org.joml.Matrix3dc;
import org.joml.Vector3dc;

public interface MassData {
    double getMass();

    Vector3dc getCenterOfMass();

    Matrix3dc getInertiaTensor();
}
