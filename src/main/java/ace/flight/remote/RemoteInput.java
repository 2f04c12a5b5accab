package ace.flight.remote;

import java.util.Set;

/** Names of the controller channels a redstone proxy reads. */
public final class RemoteInput {
    /** Advanced controller channel names; the remote-control feature lists them. */
    public static final Set<String> ADVANCED_KEYS = Set.of();

    private RemoteInput() {
    }

    /** Wireless channel names; the remote-control feature defines their form. */
    public static boolean wirelessKey(String channel) {
        return false;
    }
}
