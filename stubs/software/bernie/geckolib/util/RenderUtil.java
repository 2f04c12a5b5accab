// Stand-in for the host's class software.bernie.geckolib.util.RenderUtil (GeckoLib): pose steps for cubes and bones.
// Pivots and positions are in pixels (1/16 block), rotations in radians, applied z, then y, then x.
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;

public final class RenderUtil {
    private RenderUtil() {
    }

    public static void translateToPivotPoint(PoseStack poseStack, GeoCube cube) {
        poseStack.translate(cube.pivot().x / 16.0, cube.pivot().y / 16.0, cube.pivot().z / 16.0);
    }

    public static void rotateMatrixAroundCube(PoseStack poseStack, GeoCube cube) {
        poseStack.mulPose(new Quaternionf().rotationZYX(
                (float) cube.rotation().z, (float) cube.rotation().y, (float) cube.rotation().x));
    }

    public static void translateAwayFromPivotPoint(PoseStack poseStack, GeoCube cube) {
        poseStack.translate(-cube.pivot().x / 16.0, -cube.pivot().y / 16.0, -cube.pivot().z / 16.0);
    }

    /** Moves by the bone's position, then rotates and scales it about its pivot. */
    public static void prepMatrixForBone(PoseStack poseStack, GeoBone bone) {
        poseStack.translate(-bone.getPosX() / 16.0F, bone.getPosY() / 16.0F, bone.getPosZ() / 16.0F);
        poseStack.translate(bone.getPivotX() / 16.0F, bone.getPivotY() / 16.0F, bone.getPivotZ() / 16.0F);
        poseStack.mulPose(new Quaternionf().rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()));
        poseStack.scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        poseStack.translate(-bone.getPivotX() / 16.0F, -bone.getPivotY() / 16.0F, -bone.getPivotZ() / 16.0F);
    }
}
