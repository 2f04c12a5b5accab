/*
 * Defines the channel names a controller binding may use, the gamepad keys and sixteen numbered
 * wireless channels, and the checks that recognise them. ProxyControllerBindings uses known to
 * validate bindings and wirelessKey to pick out the wireless ones.
 */
package ace.flight.remote;

import java.util.Set;

/** Names of the controller channels a redstone proxy reads. */
public final class RemoteInput {
    /** Wireless channels a proxy offers to controller hubs: wireless_1 .. wireless_16. */
    public static final int WIRELESS_CHANNELS = 16;
    public static final String WIRELESS_PREFIX = "wireless_";

    /** Advanced controller channel names: the gamepad buttons, and each stick axis split by sign. */
    public static final Set<String> ADVANCED_KEYS = Set.of(
            "a", "b", "x", "y", "left_bumper", "right_bumper", "back", "start", "guide",
            "left_thumb", "right_thumb", "dpad_up", "dpad_right", "dpad_down", "dpad_left",
            "left_x+", "left_x-", "left_y+", "left_y-", "right_x+", "right_x-", "right_y+", "right_y-",
            "left_trigger", "right_trigger");

    private RemoteInput() {
    }

    /** True for wireless_1 .. wireless_16, written without leading zeros. */
    public static boolean wirelessKey(String channel) {
        if (channel == null || !channel.startsWith(WIRELESS_PREFIX)) {
            return false;
        }
        String number = channel.substring(WIRELESS_PREFIX.length());
        // Rejects leading zeros and numbers longer than two digits, so wireless_07, wireless_0 and
        // wireless_100 all fail. The two-digit limit also keeps parseInt within range.
        if (number.isEmpty() || number.length() > 2 || number.charAt(0) == '0'
                || !number.chars().allMatch(Character::isDigit)) {
            return false;
        }
        // Only the upper bound is left to check: wireless_16 passes and wireless_17 fails.
        return Integer.parseInt(number) <= WIRELESS_CHANNELS;
    }

    /** A channel a binding may name: an advanced key or a wireless channel. */
    public static boolean known(String channel) {
        return ADVANCED_KEYS.contains(channel) || wirelessKey(channel);
    }
}
