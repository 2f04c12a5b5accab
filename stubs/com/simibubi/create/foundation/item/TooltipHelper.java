// Stand-in for the host's class com.simibubi.create.foundation.item.TooltipHelper (Create): tooltip text helpers.
package com.simibubi.create.foundation.item;

public final class TooltipHelper {
    private TooltipHelper() {
    }

    /** Filled cells, then empty cells, then a space. */
    public static String makeProgressBar(int length, int filledLength) {
        return "\u2588".repeat(filledLength) + "\u2592".repeat(Math.max(0, length - filledLength)) + " ";
    }
}
