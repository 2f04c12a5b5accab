package ace.flight.neoforge.compat.toolgun;

/** Repairs flight computer links after a toolgun blueprint paste. */
public final class ToolgunBlueprintRepairQueue {
    private ToolgunBlueprintRepairQueue() {
    }

    public static void register() {
        // The paste listeners come with the toolgun compatibility feature and its mixins.
    }
}
