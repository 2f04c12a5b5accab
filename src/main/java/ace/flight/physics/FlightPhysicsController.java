package ace.flight.physics;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Matrix3d;
import org.joml.Vector3d;

/** Server-side physics control of flight bodies: registered mass-property overrides. */
public final class FlightPhysicsController {
    // Weak keys, so a body that is gone takes its override with it.
    private static final Map<Object, BodyStateOverride> OVERRIDES = Collections.synchronizedMap(new WeakHashMap<>());

    private FlightPhysicsController() {}

    /** Mass, center of mass and inertia tensor to use for a body instead of its own. */
    public record BodyStateOverride(Object body, double mass, Vector3d centerOfMass, Matrix3d inertiaTensor) {}

    /** Registers an override for its body; null removes the body's override. */
    public static void setBodyStateOverride(Object body, BodyStateOverride override) {
        if (override == null) OVERRIDES.remove(body);
        else OVERRIDES.put(body, override);
    }

    /** The override registered for the body, or null. */
    public static BodyStateOverride getBodyStateOverride(Object body) {
        return body == null ? null : OVERRIDES.get(body);
    }
}
