/*
 * Pure static bit arithmetic: each part goes through its own slot, and the received parts are
 * passed back to the matching decode method in part order.
 */
package ace.flight.util;

/**
 * Splits ints and doubles into 16-bit parts for menu data slots, which sync only 16 bits each, and
 * joins them again. Part 0 holds the lowest bits; a part may come back sign-extended.
 */
public final class DataSlotCodec {
    private DataSlotCodec() {
    }

    /** part is 0 or 1. */
    public static int encodeIntPart(int value, int part) {
        // For example, -1 gives 0xFFFF for both parts, and decodeInt(0xFFFF, 0xFFFF) returns -1
        // again.
        return value >>> (part * 16) & 0xFFFF;
    }

    public static int decodeInt(int part0, int part1) {
        // Masking each part first undoes any sign extension, so a part received as -1 is read as
        // 0xFFFF.
        return part0 & 0xFFFF | (part1 & 0xFFFF) << 16;
    }

    /** part is 0..3 over the raw bits of the double. */
    public static int encodeDoublePart(double value, int part) {
        return (int) (Double.doubleToRawLongBits(value) >>> (part * 16) & 0xFFFFL);
    }

    public static double decodeDouble(int part0, int part1, int part2, int part3) {
        return Double.longBitsToDouble(part0 & 0xFFFFL | (part1 & 0xFFFFL) << 16
                | (part2 & 0xFFFFL) << 32 | (part3 & 0xFFFFL) << 48);
    }
}
