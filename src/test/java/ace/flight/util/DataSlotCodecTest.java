/*
 * Checks that DataSlotCodec splits ints into two 16-bit parts and doubles into four, and joins
 * them back bit for bit. The edge values include the signs, the sign bit of each 16-bit part, the
 * extremes, negative zero, NaN and infinity.
 */
package ace.flight.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DataSlotCodecTest {
    /** A data slot carries 16 bits and may arrive sign-extended; the joined value must still be exact. */
    @Test
    void partsSentThroughSixteenBitSlotsJoinToTheSameValue() {
        for (int value : new int[] { 0, 1, -1, 0x7FFF, 0x8000, -40000, 123456789, Integer.MIN_VALUE,
                Integer.MAX_VALUE }) {
            // The cast to short imitates a slot that arrives sign-extended. 0x8000 and −40000 set
            // the top bit of a part.
            assertEquals(value, DataSlotCodec.decodeInt(
                    (short) DataSlotCodec.encodeIntPart(value, 0), (short) DataSlotCodec.encodeIntPart(value, 1)));
        }
        for (double value : new double[] { 0.0, -0.0, 1.5, -273.15, 1.0E300, -Double.MIN_VALUE, Double.NaN,
                Double.NEGATIVE_INFINITY }) {
            double decoded = DataSlotCodec.decodeDouble(
                    (short) DataSlotCodec.encodeDoublePart(value, 0), (short) DataSlotCodec.encodeDoublePart(value, 1),
                    (short) DataSlotCodec.encodeDoublePart(value, 2), (short) DataSlotCodec.encodeDoublePart(value, 3));
            // Comparing raw bits checks all 64 bits exactly, including the sign of −0.0 and the
            // bit pattern of NaN.
            assertEquals(Double.doubleToRawLongBits(value), Double.doubleToRawLongBits(decoded));
        }
    }
}
