/*
 * Turns eight flame-box corners into four coloured quads for a vertex consumer: emitSides
 * transforms the corners by the pose, packs one ARGB colour, and passes face the corner indices of
 * each quad.
 */
package ace.flight.neoforge.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class ThrusterFlameGeometry {
    private final Vector3f transformed = new Vector3f();

    void emitSides(VertexConsumer consumer, Matrix4f pose, float[] xCoords, float[] yCoords, float[] zCoords, float red,
            float green, float blue, float alpha) {
        // The caller's coordinate arrays are overwritten in place with the transformed positions.
        for (int i = 0; i < 8; i++) {
            pose.transformPosition(xCoords[i], yCoords[i], zCoords[i], transformed);
            xCoords[i] = transformed.x;
            yCoords[i] = transformed.y;
            zCoords[i] = transformed.z;
        }
        // Channels are expected in 0..1: for example, alpha 1.0 gives 255 in the top byte, and red
        // 0.5 gives 127.
        int alphaByte = (int) (alpha * 255.0F);
        int redByte = (int) (red * 255.0F);
        int greenByte = (int) (green * 255.0F);
        int blueByte = (int) (blue * 255.0F);
        int argb = alphaByte << 24 | redByte << 16 | greenByte << 8 | blueByte;

        // Four faces with no end caps. With the corner bit layout used by the GPU mesh, these are
        // the -y, +y, -z and +z sides.
        face(consumer, xCoords, yCoords, zCoords, 0, 4, 5, 1, argb);
        face(consumer, xCoords, yCoords, zCoords, 2, 3, 7, 6, argb);
        face(consumer, xCoords, yCoords, zCoords, 0, 1, 3, 2, argb);
        face(consumer, xCoords, yCoords, zCoords, 4, 6, 7, 5, argb);
    }

    private static void face(VertexConsumer consumer, float[] x, float[] y, float[] z, int first, int second, int third,
            int fourth, int argb) {
        consumer.addVertex(x[first], y[first], z[first]).setColor(argb);
        consumer.addVertex(x[second], y[second], z[second]).setColor(argb);
        consumer.addVertex(x[third], y[third], z[third]).setColor(argb);
        consumer.addVertex(x[fourth], y[fourth], z[fourth]).setColor(argb);
    }
}
