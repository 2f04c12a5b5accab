/*
 * Maps each of the six roll, pitch and yaw motions to the redstone action id that commands it and
 * to a translatable label, and finds the motion for an action id.
 */
package ace.flight.control;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** Names of the directional motions a controller's redstone actions command. */
public final class CouplerDirectionLabels {
    private CouplerDirectionLabels() {
    }

    public enum Motion {
        ROLL_LEFT("roll_left"),
        ROLL_RIGHT("roll_right"),
        PITCH_UP("pitch_up"),
        PITCH_DOWN("pitch_down"),
        YAW_LEFT("yaw_left"),
        YAW_RIGHT("yaw_right");

        private final String key;

        Motion(String key) {
            this.key = key;
        }

        /** The redstone action id the motion is commanded by, e.g. roll_left. */
        public String actionId() {
            return key;
        }

        /** The motion of a redstone action id, or null for any other action. */
        @Nullable
        public static Motion byActionId(String actionId) {
            // A linear scan over the six constants; an id that matches none of them, null
            // included, falls through to null.
            for (Motion motion : values()) {
                if (motion.key.equals(actionId)) {
                    return motion;
                }
            }
            return null;
        }

        public Component component() {
            // The label key is the action id after a fixed prefix, e.g.
            // label.create_flight_control.motion.pitch_up.
            return Component.translatable("label.create_flight_control.motion." + key);
        }
    }
}
