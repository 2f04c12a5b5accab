/*
 * Key types for routed navigation commands. A Participation domain addresses a controller's on/off
 * switch, and an Axis domain addresses one of its semantic axes. Both are records, so equality
 * covers every component. Two keys with the same controller index but different incarnations are
 * different keys.
 */
package ace.flight.navigation;

import java.util.Objects;
import java.util.UUID;

/**
 * Key of one routed command: the on/off participation of a controller, or one semantic axis of it.
 * Both name the controller by port index and node incarnation, so a replaced controller never
 * receives commands meant for its predecessor.
 */
public sealed interface NavigationControlDomain
        permits NavigationControlDomain.Participation, NavigationControlDomain.Axis {
    int controllerIndex();

    UUID nodeIncarnation();

    /**
     * Factory that returns the sealed interface type, so callers work against the interface rather
     * than the records.
     */
    static NavigationControlDomain participation(int controllerIndex, UUID nodeIncarnation) {
        return new Participation(controllerIndex, nodeIncarnation);
    }

    static NavigationControlDomain axis(int controllerIndex, UUID nodeIncarnation, SemanticAxis semanticAxis) {
        return new Axis(controllerIndex, nodeIncarnation, semanticAxis);
    }

    enum SemanticAxis {
        FLIGHT_DIRECTION,
        ALTITUDE,
        BODY_VELOCITY_X,
        BODY_VELOCITY_Y,
        BODY_VELOCITY_Z,
        BODY_ANGULAR_VELOCITY_X,
        BODY_ANGULAR_VELOCITY_Y,
        BODY_ANGULAR_VELOCITY_Z
    }

    /**
     * Record equality includes nodeIncarnation. A replaced controller at the same index therefore
     * gets a fresh key.
     */
    record Participation(int controllerIndex, UUID nodeIncarnation) implements NavigationControlDomain {
        public Participation {
            Objects.requireNonNull(nodeIncarnation, "nodeIncarnation");
        }
    }

    record Axis(int controllerIndex, UUID nodeIncarnation, SemanticAxis semanticAxis)
            implements NavigationControlDomain {
        /**
         * Rejects null parts at construction, so equality and hashing never see a null incarnation
         * or axis.
         */
        public Axis {
            Objects.requireNonNull(nodeIncarnation, "nodeIncarnation");
            Objects.requireNonNull(semanticAxis, "semanticAxis");
        }
    }
}
