/*
 * Holds thruster flame particles as one packed float array plus a parallel array of birth times,
 * where index i of births matches the STRIDE-float block starting at i * STRIDE and size counts
 * the live entries. add appends a particle, expire drops particles whose age has reached their
 * life, and render or renderInstances turns each live particle into an eight-corner box. Each box
 * moves along its velocity and its radial offset, can be clamped to a cylinder, and is passed to
 * the geometry with a color and alpha that fade over its life. copyInstances exports the packed
 * data with slot 3 set to birth minus now, and renderInstances reads that slot back when it is
 * given null births.
 */
package ace.flight.neoforge.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import org.joml.Matrix4f;

/**
 * Packed float storage for thruster flame particles. Each particle uses STRIDE floats:
 * origin, age slot, velocity, life, radial offset, alpha, and the three half-extent axes of its box.
 */
final class ThrusterFlameParticles {
    /**
     * Offsets within a block: 0-2 origin, 3 age slot (written only by copyInstances), 4-6
     * velocity, 7 life, 8-10 scaled radial offset, 11 alpha, and 12-14, 16-18 and 20-22 the three
     * scaled half-extent axes; add never writes 15, 19 or 23.
     */
    static final int STRIDE = 24;

    private static final float[] EMPTY_DATA = new float[0];
    private static final long[] EMPTY_BIRTHS = new long[0];

    /**
     * data and births always grow together in add, so births.length is the capacity and data holds
     * capacity * STRIDE floats.
     */
    private float[] data = EMPTY_DATA;
    private long[] births = EMPTY_BIRTHS;
    private int size;
    /**
     * Created on the first render and reused afterwards, so later renders allocate no corner
     * arrays.
     */
    private Scratch scratch;

    private static final class Scratch {
        final float[] center = new float[3];
        final float[] x = new float[8];
        final float[] y = new float[8];
        final float[] z = new float[8];
    }

    int size() {
        return size;
    }

    int capacity() {
        return births.length;
    }

    void clear() {
        size = 0;
    }

    /**
     * Compacts in place and keeps the survivors in order; a particle goes once now - birth >=
     * life, so birth 100 with life 20 is removed at now 120 but kept at now 119.
     */
    void expire(long now) {
        int kept = 0;
        for (int i = 0; i < size; i++) {
            int from = i * STRIDE;
            if (now - births[i] >= data[from + 7]) {
                continue;
            }
            if (kept != i) {
                System.arraycopy(data, from, data, kept * STRIDE, STRIDE);
                births[kept] = births[i];
            }
            kept++;
        }
        size = kept;
    }

    void add(
            float ox, float oy, float oz,
            float vx, float vy, float vz,
            float rx, float ry, float rz, float radial,
            float lx, float ly, float lz,
            float wx, float wy, float wz,
            float hx, float hy, float hz,
            float halfL, float halfT, float alpha, long birth, long life
    ) {
        if (size == births.length) {
            // Capacity goes 0 → 16 → 32 → 64 and so on; multiplyExact throws ArithmeticException
            // rather than wrapping to a negative size.
            int capacity = Math.max(16, Math.multiplyExact(births.length, 2));
            births = Arrays.copyOf(births, capacity);
            data = Arrays.copyOf(data, capacity * STRIDE);
        }
        births[size] = birth;
        int i = size++ * STRIDE;
        data[i] = ox;
        data[i + 1] = oy;
        data[i + 2] = oz;
        data[i + 4] = vx;
        data[i + 5] = vy;
        data[i + 6] = vz;
        data[i + 7] = life;
        // Radial and axis vectors are stored pre-multiplied by their lengths, so rendering only
        // has to add or subtract each stored extent; life is widened from long to float here.
        data[i + 8] = rx * radial;
        data[i + 9] = ry * radial;
        data[i + 10] = rz * radial;
        data[i + 11] = alpha;
        data[i + 12] = lx * halfL;
        data[i + 13] = ly * halfL;
        data[i + 14] = lz * halfL;
        data[i + 16] = wx * halfT;
        data[i + 17] = wy * halfT;
        data[i + 18] = wz * halfT;
        data[i + 20] = hx * halfT;
        data[i + 21] = hy * halfT;
        data[i + 22] = hz * halfT;
    }

    void copyInstances(float[] destination, int offset, long now) {
        System.arraycopy(data, 0, destination, offset, size * STRIDE);
        for (int i = 0; i < size; i++) {
            // Slot 3 gets birth - now, which is the negated age; renderInstances negates it back
            // when births is null.
            destination[offset + i * STRIDE + 3] = (float) (births[i] - now);
        }
    }

    void render(
            VertexConsumer consumer, Matrix4f pose, long now, int color,
            float originX, float originY, float originZ,
            float axisX, float axisY, float axisZ, float radius,
            ThrusterFlameGeometry geometry
    ) {
        if (scratch == null) {
            scratch = new Scratch();
        }
        renderInstances(
                data, births, 0, size, now, consumer, pose, color,
                originX, originY, originZ, axisX, axisY, axisZ, radius, geometry,
                scratch.center, scratch.x, scratch.y, scratch.z
        );
    }

    static void renderInstances(
            float[] data, long[] births, int offset, int count, long now,
            VertexConsumer consumer, Matrix4f pose, int color,
            float ox, float oy, float oz,
            float ax, float ay, float az, float radius, ThrusterFlameGeometry geometry,
            float[] center, float[] x, float[] y, float[] z
    ) {
        // color is read as 0xRRGGBB; the birth tint moves each channel 60% of the way toward
        // white, so a channel of 0.5 starts at 0.8.
        float red = ((color >> 16) & 0xFF) / 255f;
        float green = ((color >> 8) & 0xFF) / 255f;
        float blue = (color & 0xFF) / 255f;
        float birthRed = red + (1f - red) * 0.60f;
        float birthGreen = green + (1f - green) * 0.60f;
        float birthBlue = blue + (1f - blue) * 0.60f;

        for (int particle = 0; particle < count; particle++) {
            int i = offset + particle * STRIDE;
            // Age comes from births when they are given, otherwise from the age slot written by
            // copyInstances.
            float age = births == null ? -data[i + 3] : now - births[particle];
            float life = data[i + 7];
            // t is capped at 1 and age at life, so the box stops at its final position; radial
            // falls from 1 to 0, so the radial offset shrinks to nothing by the end of life.
            float t = Math.min(1f, age / life);
            age = Math.min(age, life);
            float radial = 1f - age / life;
            center[0] = data[i] + data[i + 4] * age + data[i + 8] * radial;
            center[1] = data[i + 1] + data[i + 5] * age + data[i + 9] * radial;
            center[2] = data[i + 2] + data[i + 6] * age + data[i + 10] * radial;
            // Bit 1 of the corner index picks the sign of the first axis, bit 2 the second and bit
            // 4 the third, so corner 0 is (-,-,-) and corner 7 is (+,+,+).
            for (int corner = 0; corner < 8; corner++) {
                x[corner] = center[0] + signed(data[i + 12], corner, 1)
                        + signed(data[i + 16], corner, 2) + signed(data[i + 20], corner, 4);
                y[corner] = center[1] + signed(data[i + 13], corner, 1)
                        + signed(data[i + 17], corner, 2) + signed(data[i + 21], corner, 4);
                z[corner] = center[2] + signed(data[i + 14], corner, 1)
                        + signed(data[i + 18], corner, 2) + signed(data[i + 22], corner, 4);
            }
            // A NaN or infinite radius skips clamping entirely.
            if (Float.isFinite(radius)) {
                clampRadius(x, y, z, ox, oy, oz, ax, ay, az, radius);
            }
            // Color moves from the birth tint to the base color as t goes 0 → 1, and alpha is
            // scaled by 1 - t², so at t = 0.5 a particle keeps 75% of its alpha.
            geometry.emitSides(consumer, pose, x, y, z,
                    birthRed + t * (red - birthRed),
                    birthGreen + t * (green - birthGreen),
                    birthBlue + t * (blue - birthBlue),
                    data[i + 11] * (1f - t * t));
        }
    }

    private static float signed(float value, int corner, int bit) {
        return (corner & bit) == 0 ? -value : value;
    }

    /**
     * Splits each corner's offset from the origin into a part along the axis and a perpendicular
     * part, which gives the true perpendicular only when the axis has unit length. A perpendicular
     * part longer than radius is scaled back to radius and the axial part is kept: with radius 1
     * and a perpendicular distance of 2, scale is 0.5.
     */
    static void clampRadius(
            float[] x, float[] y, float[] z,
            float ox, float oy, float oz, float ax, float ay, float az, float radius
    ) {
        float radiusSquared = radius * radius;
        for (int i = 0; i < 8; i++) {
            float dx = x[i] - ox;
            float dy = y[i] - oy;
            float dz = z[i] - oz;
            float axial = dx * ax + dy * ay + dz * az;
            float rx = dx - axial * ax;
            float ry = dy - axial * ay;
            float rz = dz - axial * az;
            float squared = rx * rx + ry * ry + rz * rz;
            if (squared <= radiusSquared) {
                continue;
            }
            float scale = radius / (float) Math.sqrt(squared);
            x[i] = ox + axial * ax + rx * scale;
            y[i] = oy + axial * ay + ry * scale;
            z[i] = oz + axial * az + rz * scale;
        }
    }
}
