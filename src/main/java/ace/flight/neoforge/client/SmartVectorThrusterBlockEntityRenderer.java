/*
 * Draws smart vector thruster block entities: a nozzle model that turns toward the requested
 * exhaust direction, plus a flame built from short-lived particles. render passes a NaN aperture
 * to renderWithAperture. That method sends the three small thruster types to renderSmallThruster,
 * which eases separate pan and tilt angles. Every other type has one nozzle quaternion that is
 * slerped toward the target. Each block entity gets its own EffectState, stored in a WeakHashMap,
 * holding nozzle state, two particle pools and their emission clocks; clearFlames empties them
 * when the flame stops or its direction jumps by more than 5 degrees. Particles go to the GPU path
 * when it accepts them, otherwise they are written vertex by vertex.
 */
package ace.flight.neoforge.client;

import ace.flight.block.CreativeSmallSmartVectorThrusterBlock;
import ace.flight.block.CreativeSmallSmartVectorThrusterBlockEntity;
import ace.flight.block.SmallSmartVectorIonThrusterBlockEntity;
import ace.flight.block.SmallSmartVectorThrusterBlockEntity;
import ace.flight.block.SmartVectorThrusterBlock;
import ace.flight.block.SmartVectorThrusterBlockEntity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class SmartVectorThrusterBlockEntityRenderer implements BlockEntityRenderer<SmartVectorThrusterBlockEntity> {
    private static final float HALF_PI = (float) (Math.PI / 2.0);
    private static final double MIN_FORCE_SQUARED = 1.0e-6D;
    private static final float DEFAULT_MAX_FLAME_LENGTH_BLOCKS = 7.0F;
    private static final float CLUSTER_MAX_FLAME_LENGTH_BLOCKS = 10.0F;
    private static final float MAX_FLAME_LENGTH_MULTIPLIER = 3.0F;
    /**
     * Small-model hinge points in block units (sixteenths). The model transforms in
     * renderSmallThruster and the point math in smallNozzleMouthPosition both use them, so the two
     * must change together.
     */
    private static final float SMALL_PAN_PIVOT_X = 8.0F / 16.0F;
    private static final float SMALL_PAN_PIVOT_Y = 3.0F / 16.0F;
    private static final float SMALL_PAN_PIVOT_Z = 8.0F / 16.0F;
    private static final float SMALL_TILT_PIVOT_X = 8.0F / 16.0F;
    private static final float SMALL_TILT_PIVOT_Y = 11.0F / 16.0F;
    private static final float SMALL_TILT_PIVOT_Z = 8.0F / 16.0F;
    private static final float SMALL_NOZZLE_MOUTH_X = 8.0F / 16.0F;
    private static final float SMALL_NOZZLE_MOUTH_Y = 11.0F / 16.0F;
    /**
     * Negative Z because the small nozzle's neutral exhaust axis is local -Z, the vector
     * smallPanTiltExhaustDirection rotates.
     */
    private static final float SMALL_NOZZLE_MOUTH_Z = -4.5F / 16.0F;
    /**
     * Below this horizontal length the target is taken as straight up or down along the pan axis,
     * and the pan angle is left unchanged.
     */
    private static final float SMALL_PAN_SINGULAR_HORIZONTAL = 1.0e-4F;
    /**
     * An idle pitch equal to this base gives tilt 0; see smallIdlePitchToRenderTilt.
     */
    private static final float SMALL_MODEL_PITCH_BASE_DEG = -90.0F;
    /**
     * Thrust-centre pivot and mouth offsets used only when renderNozzleModel is false; the cluster
     * pair is chosen for cluster controllers.
     */
    private static final float[] LARGE_NOZZLE_PIVOT = new float[]{0.0F, 0.0F, 31.0F / 16.0F};
    private static final float[] LARGE_NOZZLE_MOUTH = new float[]{0.0F, 0.0F, 28.0F / 16.0F};
    private static final float[] CLUSTER_NOZZLE_PIVOT = new float[]{-8.0F / 16.0F, 8.0F / 16.0F, 38.0F / 16.0F};
    private static final float[] CLUSTER_NOZZLE_MOUTH = new float[]{-8.0F / 16.0F, 8.0F / 16.0F, 50.0F / 16.0F};

    /**
     * Flame radius in blocks for an aperture value. apertureOpen 1 gives angle 0, y = 7.6 and
     * hypot(1.5, 7.6)/16 ≈ 0.484; apertureOpen 0 gives 7.5° and y ≈ 5.838, so the result is ≈
     * 0.377. A non-finite input, such as the NaN passed by render, returns +infinity, which later
     * disables the radius limit.
     */
    private static float largeFlameRadius(float apertureOpen) {
        if (!Float.isFinite(apertureOpen)) {
            return Float.POSITIVE_INFINITY;
        }
        final double aperture = 7.5d * (1.0d - Mth.clamp(apertureOpen, 0.0f, 1.0f));
        final double apertureRad = Math.toRadians(aperture);
        final double y = 7.6d * Math.cos(apertureRad) - 13.0d * Math.sin(apertureRad);
        return (float) (Math.hypot(1.5d, y) / 16.0d);
    }
    /**
     * Exhaust mode baseline: 5 particles per reference frame, each living 250 ms.
     */
    private static final int EXHAUST_GEN_PER_FRAME = 5;
    private static final long EXHAUST_LIFETIME_MS = 250;
    private static final float SPREAD = 0.03f;   // 出生位置随机偏移半径（乘以火焰半径缩放）
    private static final float EXHAUST_MIN_HALF_L = 1.5f;
    /**
     * Cosine of 5 degrees (π/36 rad), ≈ 0.9962. A frame-to-frame direction dot product below this
     * means the flame turned more than 5° and its trail is dropped.
     */
    private static final float FLAME_DIRECTION_RESET_DOT = (float) Math.cos(0.08726646259971647d);
    private static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    /**
     * Per-entity effect state. Weak keys let an entry vanish once the block entity is no longer
     * referenced elsewhere.
     */
    private final Map<SmartVectorThrusterBlockEntity, EffectState> effects = new WeakHashMap<>();
    private final ThrusterFlameGeometry flameGeometry = new ThrusterFlameGeometry();
    /**
     * True for the public constructor. When false, the nozzle model is not drawn and the flame
     * uses the fixed large or cluster pivot and mouth constants instead of the entity's offsets.
     */
    private final boolean renderNozzleModel;
    // 缓冲数组，避免热路径上每次调用 new float[6]
    private final float[] scratchPerp = new float[6];
    /**
     * Second scratch basis, used for each particle's tilted axis inside the cone loop while the
     * main basis from scratchPerp is already held in locals. Both arrays belong to this renderer
     * instance and are overwritten on every call.
     */
    private final float[] scratchBirthPerp = new float[6];

    /**
     * Cone mode baseline: 10 particles per reference frame, a birth disc radius of 0.75 before
     * scaling, and a minimum half length of 0.1.
     */
    private static final int CONE_GEN_PER_FRAME = 10;
    private static final float CONE_RADIUS = 0.75F;
    private static final float CONE_MIN_HALF_L = 0.1F;

    public SmartVectorThrusterBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        this(context, true);
    }

    SmartVectorThrusterBlockEntityRenderer(BlockEntityRendererProvider.Context context, boolean renderNozzleModel) {
        this.renderNozzleModel = renderNozzleModel;
    }

    @Override
    public int getViewDistance() {
        return 512;
    }

    @Override
    public boolean shouldRenderOffScreen(SmartVectorThrusterBlockEntity blockEntity) {
        // 视口外也继续渲染；联动成员除外。
        return !blockEntity.isClusterMember();
    }

    @Override
    public AABB getRenderBoundingBox(SmartVectorThrusterBlockEntity blockEntity) {
        // Grows the box by the longest possible flame plus a margin: 7 × 3 + 8 = 29 blocks for a
        // normal thruster, 10 × 3 + 8 = 38 for a cluster controller. This keeps long flames from
        // being culled when the block itself is off screen.
        return new AABB(blockEntity.getBlockPos()).inflate(maxFlameLengthBlocks(blockEntity) * MAX_FLAME_LENGTH_MULTIPLIER + 8.0D);
    }

    @Override
    public void render(SmartVectorThrusterBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        renderWithAperture(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay, Float.NaN);
    }

    /**
     * apertureOpen only sizes the large-thruster flame radius through largeFlameRadius; the small
     * path ignores it.
     */
    void renderWithAperture(SmartVectorThrusterBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay, float apertureOpen) {
        final BlockState state = blockEntity.getBlockState();
        // Blocks without a FACING property draw nothing and leave their effect state untouched.
        if (!state.hasProperty(SmartVectorThrusterBlock.FACING)) {
            return;
        }
        // Cluster members draw nothing; the cluster controller draws the 2x2 model and uses the
        // cluster pivots.
        if (blockEntity.isClusterMember()) {
            return;
        }
        // 每个方块实体持有自己的 EffectState，避免多个推进器共用插值状态造成串扰。
        final EffectState effect = effects.computeIfAbsent(blockEntity, i -> new EffectState());
        final double[] visibleForce = blockEntity.allocatedForce;
        // A force counts as visible only when its length is above 0.001 (squared 1e-6).
        final boolean hasVisibleForce = visibleForce != null
                && visibleForce[0] * visibleForce[0] + visibleForce[1] * visibleForce[1] + visibleForce[2] * visibleForce[2] > MIN_FORCE_SQUARED;
        final boolean renderFlame = hasVisibleForce && shouldRenderFlame(blockEntity);
        // Dropping particles whenever the flame is off keeps a restarted flame from reusing stale
        // trails and emission timing.
        if (!renderFlame) {
            effect.clearFlames();
        }
        final Direction facing = state.getValue(SmartVectorThrusterBlock.FACING);

        // Small thruster types use a pan/tilt rig and return early; only the large and cluster
        // path below uses the quaternion nozzle.
        if (blockEntity instanceof CreativeSmallSmartVectorThrusterBlockEntity
                || blockEntity instanceof SmallSmartVectorThrusterBlockEntity
                || blockEntity instanceof SmallSmartVectorIonThrusterBlockEntity) {
            renderSmallThruster(blockEntity, facing, state, poseStack, bufferSource, packedLight, packedOverlay, effect);
            return;
        }
        final long nowMs = System.currentTimeMillis();
        final NozzleState ns = effect.nozzle;
        // |w| ≥ 1 means the nozzle rotation is already the identity. The timestamp is still
        // refreshed, so the next eased frame measures its time step from now.
        if (!renderNozzleModel && !hasVisibleForce && !hasValidTargetExhaustDirection(blockEntity) && Math.abs(ns.current.w) >= 1.0f) {
            // 不绘制喷口模型、没有力与目标方向且喷口已回正时，只更新时间戳。
            ns.lastMs = nowMs;
            return;
        }
        final Vector3f baseDir = directionVector(facing);
        final Vector3f targetDir = targetExhaustDirection(blockEntity, facing);
        final Quaternionf targetRot = new Quaternionf().rotationTo(baseDir, targetDir);
        // A negative lastMs marks the first frame: the nozzle snaps to the target instead of
        // turning toward it from the identity.
        if (ns.lastMs < 0L) {
            ns.current.set(targetRot);
            ns.lastMs = nowMs;
        } else {
            float deltaS = (nowMs - ns.lastMs) * 0.001f;
            // Caps the step at 50 ms, so a stall or a long pause cannot swing the nozzle in one
            // jump.
            deltaS = Math.min(deltaS, 0.05f);
            ns.lastMs = nowMs;

            // Taking |dot| picks the shorter arc, since q and -q are the same rotation. The angle
            // between the rotations is 2·acos(|dot|).
            float dot = ns.current.x * targetRot.x + ns.current.y * targetRot.y
                    + ns.current.z * targetRot.z + ns.current.w * targetRot.w;
            dot = Math.min(1.0f, Math.abs(dot));
            float angleRad = (float) (Math.acos(dot) * 2.0);
            if (angleRad > 1.0e-6f) {
                float rotationSpeedRadS = blockEntity.nozzleRotationSpeedDegPerSec * DEG_TO_RAD;
                // alpha is the fraction of the remaining angle covered this frame. For example, at
                // 90°/s and a 0.05 s step the nozzle turns 0.0785 rad; with 0.5 rad left that is
                // alpha ≈ 0.157. alpha is capped at 1 so the nozzle never overshoots.
                float alpha = Math.min(1.0f, rotationSpeedRadS * deltaS / angleRad);
                ns.current.slerp(targetRot, alpha, ns.current);
            }
        }

        // ── 粒子发射 ──────────────────────────────────────────
        if (renderFlame) {
            double[] force = blockEntity.allocatedForce;
            if (force != null) {
                double mag2 = force[0] * force[0] + force[1] * force[1] + force[2] * force[2];
                if (mag2 > MIN_FORCE_SQUARED) {
                    Vector3f currentExhaustDir = currentExhaustDirection(baseDir, ns.current);
                    // Measured on the eased direction actually drawn, not on the target, so a fast
                    // slerp does not clear the trail.
                    resetFlameTrailIfDirectionJumped(effect, currentExhaustDir);
                    // 出生位置必须按“当前模型朝向 + 当前喷口旋转”转动；只旋转 direction 会导致火焰向量转了，发射原点却永远停在方块中心。
                    float[] visualPivot = renderNozzleModel ? blockEntity.getLocalThrustCenterOffset()
                            : blockEntity.isClusterController() ? CLUSTER_NOZZLE_PIVOT : LARGE_NOZZLE_PIVOT;
                    Vector3f currentParticleSpawn = currentFlameSpawnPosition(facing, ns.current, visualPivot,
                            renderNozzleModel ? blockEntity.getLocalParticleFlameSpawnOffset()
                                    : blockEntity.isClusterController() ? CLUSTER_NOZZLE_MOUTH : LARGE_NOZZLE_MOUTH);
                    Vector3f currentConeSpawn = currentFlameSpawnPosition(facing, ns.current, visualPivot,
                            renderNozzleModel ? blockEntity.getLocalConeFlameSpawnOffset()
                                    : blockEntity.isClusterController() ? CLUSTER_NOZZLE_MOUTH : LARGE_NOZZLE_MOUTH);
                    // The floor of 1 keeps the division finite. For example, force 500 against a
                    // maximum of 1000 gives throttle 0.5, and any force above the maximum gives 1.
                    double effectiveMax = Math.max(1.0d, blockEntity.getEffectiveMaxThrustForComputer());
                    double throttle = Math.min(1.0d, Math.sqrt(mag2) / effectiveMax);
                    // flameMode == 0：废气粒子
                    if (blockEntity.flameMode == 0) {
                        // Any flameMode other than 0 goes to the cone branch.
                        renderExhaustParticles(blockEntity, facing, poseStack, bufferSource, (float) throttle, currentExhaustDir, currentParticleSpawn, largeFlameRadius(apertureOpen) * blockEntity.getFlameRadiusScale(), effect);
                    } else {
                        // 其他模式：锥形火焰
                        renderConeFlame(blockEntity, facing, poseStack, bufferSource, (float) throttle, currentExhaustDir, currentConeSpawn, largeFlameRadius(apertureOpen) * blockEntity.getConeFlameRadiusScale(), effect);
                    }
                }
            }
        }

        // The model is turned by ns.current about the thrust centre, then by the facing rotation
        // about the block centre, then moved by the model offset shifted by -0.5 so the offset is
        // measured from the block corner.
        if (blockEntity.hasNozzleForThrust() && this.renderNozzleModel) {
            float[] localThrustCenter = blockEntity.getLocalThrustCenterOffset();
            float[] modelOffset = blockEntity.getLocalNozzleModelOffset();

            // 围绕力心旋转喷口模型，再套用基础朝向与模型偏移。
            float[] thrustCenterBody = SmartVectorThrusterBlockEntity.rotateOffsetByFacing(localThrustCenter, facing);
            // 0.5 moves the facing-rotated thrust centre from block-centre coordinates into the
            // block's corner-origin render space.
            float tcX = 0.5f + thrustCenterBody[0];
            float tcY = 0.5f + thrustCenterBody[1];
            float tcZ = 0.5f + thrustCenterBody[2];
            CachedBuffers.partial(blockEntity.isClusterController()
                    ? FlightClientNeoForge.SMART_VECTOR_THRUSTER_2X2_EXHAUST
                    : FlightClientNeoForge.SMART_VECTOR_THRUSTER_EXHAUST, state)
                    .translate(tcX, tcY, tcZ)
                    .rotate(ns.current)
                    .translate(-thrustCenterBody[0], -thrustCenterBody[1], -thrustCenterBody[2])
                    .rotate(baseRotation(facing))
                    .translate(modelOffset[0] - 0.5f, modelOffset[1] - 0.5f, modelOffset[2] - 0.5f)
                    .light(packedLight)
                    .renderInto(poseStack, bufferSource.getBuffer(RenderType.cutoutMipped()));
        }
    }

    private void renderSmallThruster(SmartVectorThrusterBlockEntity blockEntity, Direction facing, BlockState state, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay, EffectState effect) {
        final long nowMs = System.currentTimeMillis();
        final NozzleState ns = effect.nozzle;
        // Blocks without MOUNT_FACE are treated as mounted on UP.
        final Direction mountFace = state.hasProperty(CreativeSmallSmartVectorThrusterBlock.MOUNT_FACE)
                ? state.getValue(CreativeSmallSmartVectorThrusterBlock.MOUNT_FACE)
                : Direction.UP;
        // 待机时使用待机角度，否则按目标喷射方向计算云台/俯仰角。
        final PanTiltAngles targetAngles;
        final Vector3f targetDir;
        if (shouldUseSmallIdleNozzleAngles(blockEntity)) {
            targetAngles = new PanTiltAngles(
                    blockEntity.smallIdleYawDeg * DEG_TO_RAD,
                    smallIdlePitchToRenderTilt(blockEntity.smallIdlePitchDeg)
            );
            targetDir = smallPanTiltExhaustDirection(mountFace, targetAngles.panRad(), targetAngles.tiltRad());
        } else {
            targetDir = targetExhaustDirection(blockEntity, facing);
            // The current pan is passed as the fallback so that a straight up or down target keeps
            // the present pan instead of snapping to 0.
            targetAngles = targetSmallPanTiltAngles(mountFace, targetDir, ns.hasPanTilt ? ns.currentPanRad : 0.0f);
        }

        // A target that turned more than 5° since last frame drops the flame trail before the
        // nozzle starts easing toward it.
        if (ns.hasTargetDir) {
            final float targetDot = ns.lastTargetX * targetDir.x + ns.lastTargetY * targetDir.y + ns.lastTargetZ * targetDir.z;
            if (targetDot < FLAME_DIRECTION_RESET_DOT) {
                effect.clearFlames();
            }
        }
        ns.lastTargetX = targetDir.x;
        ns.lastTargetY = targetDir.y;
        ns.lastTargetZ = targetDir.z;
        ns.hasTargetDir = true;

        // 首次渲染时直接跳到目标角度，不从全零状态慢慢追过来。
        if (!ns.hasPanTilt || ns.lastMs < 0L) {
            ns.currentPanRad = targetAngles.panRad();
            ns.currentTiltRad = targetAngles.tiltRad();
            ns.hasPanTilt = true;
            ns.lastMs = nowMs;
        } else {
            float deltaS = (nowMs - ns.lastMs) * 0.001f;
            deltaS = Math.min(deltaS, 0.05f);
            ns.lastMs = nowMs;

            // Pan and tilt share one angular step. For example, 180°/s over a 0.05 s step allows
            // 0.157 rad. Pan uses the wrapping approach so it turns the short way round.
            final float maxStep = blockEntity.nozzleRotationSpeedDegPerSec * DEG_TO_RAD * deltaS;
            ns.currentPanRad = approachAngle(ns.currentPanRad, targetAngles.panRad(), maxStep);
            ns.currentTiltRad = approach(ns.currentTiltRad, targetAngles.tiltRad(), maxStep);
        }

        // Unlike the large path, the small path does not check hasVisibleForce here; force
        // visibility is tested on the next lines instead.
        if (shouldRenderFlame(blockEntity)) {
            double[] force = blockEntity.allocatedForce;
            if (force != null) {
                double mag2 = force[0] * force[0] + force[1] * force[1] + force[2] * force[2];
                if (mag2 > MIN_FORCE_SQUARED) {
                    Vector3f currentExhaustDir = smallPanTiltExhaustDirection(mountFace, ns.currentPanRad, ns.currentTiltRad);
                    Vector3f currentNozzleMouth = smallNozzleMouthPosition(mountFace, ns.currentPanRad, ns.currentTiltRad);
                    double effectiveMax = Math.max(1.0d, blockEntity.getEffectiveMaxThrustForComputer());
                    double throttle = Math.min(1.0d, Math.sqrt(mag2) / effectiveMax);
                    // 小型推进器的喷口随云台/俯仰角转动，发射位置与方向都取当前喷口状态。
                    if (blockEntity.flameMode == 0) {
                        // Small nozzles pass +infinity, so there is no radius limit on the flame.
                        renderExhaustParticles(blockEntity, facing, poseStack, bufferSource, (float) throttle, currentExhaustDir, currentNozzleMouth, Float.POSITIVE_INFINITY, effect);
                    } else {
                        renderConeFlame(blockEntity, facing, poseStack, bufferSource, (float) throttle, currentExhaustDir, currentNozzleMouth, Float.POSITIVE_INFINITY, effect);
                    }
                }
            }
        }

        // shouldRenderFlame also requires a nozzle, so with no nozzle neither flame nor model is
        // drawn.
        if (!blockEntity.hasNozzleForThrust()) {
            return;
        }

        final Quaternionf baseRotation = smallMountRotation(mountFace);
        final Quaternionf panRotation = new Quaternionf().rotateY(ns.currentPanRad);
        final Quaternionf tiltRotation = new Quaternionf().rotateX(ns.currentTiltRad);
        final var buffer = bufferSource.getBuffer(RenderType.cutoutMipped());

        // Pan model: moved to the block centre, turned to the mount face, dropped 5/16 block,
        // turned about the pan axis, then shifted so its pan pivot sits at that point.
        CachedBuffers.partial(FlightClientNeoForge.SMART_VECTOR_THRUSTER_SMALL_PAN, state)
                .translate(0.5f, 0.5f, 0.5f)
                .rotate(baseRotation)
                .translate(0.0f, -0.3125f, 0.0f)
                .rotate(panRotation)
                .translate(-SMALL_PAN_PIVOT_X, -SMALL_PAN_PIVOT_Y, -SMALL_PAN_PIVOT_Z)
                .light(packedLight)
                .renderInto(poseStack, buffer);

        // The tilt part repeats the pan chain, then rises 0.5 block to the tilt hinge and tilts
        // about X, so it always follows the pan.
        CachedBuffers.partial(FlightClientNeoForge.SMART_VECTOR_THRUSTER_SMALL_EXHAUST, state)
                .translate(0.5f, 0.5f, 0.5f)
                .rotate(baseRotation)
                .translate(0.0f, -0.3125f, 0.0f)
                .rotate(panRotation)
                .translate(0.0f, 0.5f, 0.0f)
                .rotate(tiltRotation)
                .translate(-SMALL_TILT_PIVOT_X, -SMALL_TILT_PIVOT_Y, -SMALL_TILT_PIVOT_Z)
                .light(packedLight)
                .renderInto(poseStack, buffer);
    }

    /**
     * Order of choice: the target direction normalised; else the reverse of the allocated force;
     * else the fallback face's unit vector when the force is missing, non-finite or shorter than
     * 0.001.
     */
    private static Vector3f targetExhaustDirection(SmartVectorThrusterBlockEntity blockEntity, Direction fallback) {
        final double[] target = blockEntity.targetExhaustDirection;
        if (target != null && target.length >= 3) {
            final Vector3f targetDir = normalizedDirection(target[0], target[1], target[2]);
            if (targetDir != null) {
                return targetDir;
            }
        }

        // 目标方向无效时，从分配力的反方向兜底。
        final double[] force = blockEntity.allocatedForce;
        if (force == null || force.length < 3) {
            return directionVector(fallback);
        }

        final double x = -force[0];
        final double y = -force[1];
        final double z = -force[2];
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return directionVector(fallback);
        }

        final double magSquared = x * x + y * y + z * z;
        if (magSquared < MIN_FORCE_SQUARED) {
            return directionVector(fallback);
        }

        final Vector3f forceDir = normalizedDirection(x, y, z);
        return forceDir != null ? forceDir : directionVector(fallback);
    }

    /**
     * Idle angles apply when the thruster is inactive, or when it has neither a usable target
     * direction nor a finite force longer than 0.001.
     */
    private static boolean shouldUseSmallIdleNozzleAngles(SmartVectorThrusterBlockEntity blockEntity) {
        if (!blockEntity.active) {
            return true;
        }

        // 有效的目标方向优先于分配力判断。
        if (hasValidTargetExhaustDirection(blockEntity)) {
            return false;
        }

        // 没有有效喷射力时使用待机角度。
        final double[] force = blockEntity.allocatedForce;
        if (force == null || force.length < 3) {
            return true;
        }

        final double x = force[0];
        final double y = force[1];
        final double z = force[2];
        return !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || x * x + y * y + z * z < MIN_FORCE_SQUARED;
    }

    /**
     * The same tests as normalizedDirection, so a true result means targetExhaustDirection will
     * use the target itself.
     */
    private static boolean hasValidTargetExhaustDirection(SmartVectorThrusterBlockEntity blockEntity) {
        final double[] target = blockEntity.targetExhaustDirection;
        if (target == null || target.length < 3) {
            return false;
        }

        final double x = target[0];
        final double y = target[1];
        final double z = target[2];
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                && x * x + y * y + z * z >= MIN_FORCE_SQUARED;
    }

    /**
     * A NaN, infinite, zero or negative length multiplier turns the flame off even when the
     * thruster is active.
     */
    private static boolean shouldRenderFlame(SmartVectorThrusterBlockEntity blockEntity) {
        final float lengthMultiplier = blockEntity.flameLengthMultiplier;
        return blockEntity.hasNozzleForThrust()
                && blockEntity.active
                && Float.isFinite(lengthMultiplier)
                && lengthMultiplier > 0.0F;
    }

    /**
     * Returns null for non-finite or near-zero input; every caller treats null as a cue to fall
     * back.
     */
    private static Vector3f normalizedDirection(double x, double y, double z) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return null;
        }

        final double magSquared = x * x + y * y + z * z;
        if (magSquared < MIN_FORCE_SQUARED) {
            return null;
        }

        final float invMag = (float) (1.0D / Math.sqrt(magSquared));
        return new Vector3f((float) x * invMag, (float) y * invMag, (float) z * invMag);
    }

    /**
     * Renormalises after rotation to remove float drift. A degenerate result returns an unrotated
     * copy of the base direction.
     */
    private static Vector3f currentExhaustDirection(Vector3f baseDir, Quaternionf rotation) {
        final Vector3f out = new Vector3f(baseDir);
        rotation.transform(out);
        final float lenSq = out.x * out.x + out.y * out.y + out.z * out.z;
        if (lenSq < 1.0e-9F) {
            return new Vector3f(baseDir);
        }
        return out.mul((float) (1.0D / Math.sqrt(lenSq)));
    }

    /**
     * The first call only records the direction. Later calls clear both particle pools when the
     * direction turns by more than 5°.
     */
    private void resetFlameTrailIfDirectionJumped(EffectState effect, Vector3f renderedDir) {
        final NozzleState ns = effect.nozzle;
        if (ns.hasFlameDir) {
            final float dot = ns.lastFlameX * renderedDir.x
                    + ns.lastFlameY * renderedDir.y
                    + ns.lastFlameZ * renderedDir.z;
            if (dot < FLAME_DIRECTION_RESET_DOT) {
                effect.clearFlames();
            }
        }
        ns.lastFlameX = renderedDir.x;
        ns.lastFlameY = renderedDir.y;
        ns.lastFlameZ = renderedDir.z;
        ns.hasFlameDir = true;
    }

    /**
     * Both offsets are mapped by facing, then the spawn point is turned about the thrust centre by
     * the nozzle rotation. With an identity rotation the result is 0.5 + spawnBody, the unrotated
     * mouth.
     */
    private static Vector3f currentFlameSpawnPosition(Direction facing, Quaternionf nozzleRotation, float[] localThrustCenter, float[] localSpawn) {
        final float[] thrustCenterBody = SmartVectorThrusterBlockEntity.rotateOffsetByFacing(localThrustCenter, facing);
        final float[] spawnBody = SmartVectorThrusterBlockEntity.rotateOffsetByFacing(localSpawn, facing);

        final Vector3f relative = new Vector3f(
                spawnBody[0] - thrustCenterBody[0],
                spawnBody[1] - thrustCenterBody[1],
                spawnBody[2] - thrustCenterBody[2]
        );
        nozzleRotation.transform(relative);
        return new Vector3f(
                0.5f + thrustCenterBody[0] + relative.x,
                0.5f + thrustCenterBody[1] + relative.y,
                0.5f + thrustCenterBody[2] + relative.z
        );
    }

    private static PanTiltAngles targetPanTiltAngles(Direction facing, Vector3f targetDir) {
        final Quaternionf inverseBase = new Quaternionf(baseRotation(facing)).conjugate();
        final Vector3f localTarget = new Vector3f(targetDir);
        inverseBase.transform(localTarget);

        final float lenSq = localTarget.x * localTarget.x + localTarget.y * localTarget.y + localTarget.z * localTarget.z;
        if (lenSq < 1.0e-9F) {
            return new PanTiltAngles(0.0f, 0.0f);
        }
        localTarget.mul((float) (1.0D / Math.sqrt(lenSq)));

        final float panRad = (float) Math.atan2(localTarget.x, localTarget.z);
        final float horizontal = (float) Math.sqrt(localTarget.x * localTarget.x + localTarget.z * localTarget.z);
        final float tiltRad = -(float) Math.atan2(localTarget.y, horizontal);
        return new PanTiltAngles(panRad, tiltRad);
    }

    /**
     * The target is moved into the mount's local frame, where the neutral nozzle is -Z and pan is
     * about Y. Local (0,0,-1) gives pan 0 and tilt 0; local (0,1,0) keeps the fallback pan and
     * gives tilt π/2. This inverts smallPanTiltExhaustDirection.
     */
    private static PanTiltAngles targetSmallPanTiltAngles(Direction mountFace, Vector3f targetDir, float fallbackPanRad) {
        final Quaternionf inverseBase = new Quaternionf(smallMountRotation(mountFace)).conjugate();
        final Vector3f localTarget = new Vector3f(targetDir);
        inverseBase.transform(localTarget);

        final float lenSq = localTarget.x * localTarget.x + localTarget.y * localTarget.y + localTarget.z * localTarget.z;
        if (lenSq < 1.0e-9F) {
            return new PanTiltAngles(0.0f, 0.0f);
        }
        localTarget.mul((float) (1.0D / Math.sqrt(lenSq)));

        final float horizontal = (float) Math.sqrt(localTarget.x * localTarget.x + localTarget.z * localTarget.z);
        // 正上/正下时水平分量趋近 0，此时 pan 绕垂直轴旋转不改变喷口方向；保持当前 pan，避免 atan2(0, 0) 产生回零或跳变。
        final float panRad = horizontal < SMALL_PAN_SINGULAR_HORIZONTAL
                ? fallbackPanRad
                : (float) Math.atan2(-localTarget.x, -localTarget.z);
        final float tiltRad = (float) Math.atan2(localTarget.y, horizontal);
        return new PanTiltAngles(panRad, tiltRad);
    }

    private static Vector3f panTiltExhaustDirection(Direction facing, float panRad, float tiltRad) {
        final Quaternionf rotation = new Quaternionf(baseRotation(facing))
                .rotateY(panRad)
                .rotateX(tiltRad);
        final Vector3f out = new Vector3f(0.0f, 0.0f, 1.0f);
        rotation.transform(out);
        final float lenSq = out.x * out.x + out.y * out.y + out.z * out.z;
        if (lenSq < 1.0e-9F) {
            return directionVector(facing);
        }
        return out.mul((float) (1.0D / Math.sqrt(lenSq)));
    }

    /**
     * Applies mount × Ry(pan) × Rx(tilt) to local -Z. For mount UP with tilt 0, the result is
     * (-sin pan, 0, -cos pan).
     */
    private static Vector3f smallPanTiltExhaustDirection(Direction mountFace, float panRad, float tiltRad) {
        final Quaternionf rotation = new Quaternionf(smallMountRotation(mountFace))
                .rotateY(panRad)
                .rotateX(tiltRad);
        final Vector3f out = new Vector3f(0.0f, 0.0f, -1.0f);
        rotation.transform(out);
        final float lenSq = out.x * out.x + out.y * out.y + out.z * out.z;
        if (lenSq < 1.0e-9F) {
            return smallNeutralNozzleDirection(mountFace);
        }
        return out.mul((float) (1.0D / Math.sqrt(lenSq)));
    }

    /**
     * Applies the same steps as the exhaust model's transform chain, in reverse order, to the
     * mouth point. With mount UP, pan 0 and tilt 0 it returns the mouth constants unchanged: (0.5,
     * 0.6875, -0.28125).
     */
    private static Vector3f smallNozzleMouthPosition(Direction mountFace, float panRad, float tiltRad) {
        final Vector3f point = new Vector3f(
                SMALL_NOZZLE_MOUTH_X,
                SMALL_NOZZLE_MOUTH_Y,
                SMALL_NOZZLE_MOUTH_Z
        );
        point.sub(
                SMALL_TILT_PIVOT_X,
                SMALL_TILT_PIVOT_Y,
                SMALL_TILT_PIVOT_Z
        );
        new Quaternionf().rotateX(tiltRad).transform(point);
        point.add(0.0f, 0.5f, 0.0f);
        new Quaternionf().rotateY(panRad).transform(point);
        point.add(0.0f, -0.3125f, 0.0f);
        smallMountRotation(mountFace).transform(point);
        return point.add(0.5f, 0.5f, 0.5f);
    }

    /**
     * Moves at most maxStep toward target. For example, current 0, target 1, step 0.3 gives 0.3. A
     * step of zero or less, as when the speed is zero, leaves current unchanged.
     */
    private static float approach(float current, float target, float maxStep) {
        if (maxStep <= 0.0f) {
            return current;
        }
        final float delta = target - current;
        if (Math.abs(delta) <= maxStep) {
            return target;
        }
        return current + Math.signum(delta) * maxStep;
    }

    /**
     * The difference is wrapped to [-180°, 180°) before the step. From 170° to -170° the nozzle
     * moves +20° rather than -340°. The result is not wrapped, so pan may leave ±π.
     */
    private static float approachAngle(float current, float target, float maxStep) {
        float deltaDeg = Mth.wrapDegrees((target - current) / DEG_TO_RAD);
        final float deltaRad = deltaDeg * DEG_TO_RAD;
        return current + approach(0.0f, deltaRad, maxStep);
    }

    private record PanTiltAngles(float panRad, float tiltRad) {}

    /**
     * Pitch -90° maps to tilt 0 (nozzle along local -Z); pitch 0° maps to tilt π/2, pointing along
     * the mount's local +Y.
     */
    private static float smallIdlePitchToRenderTilt(float pitchDeg) {
        return (pitchDeg - SMALL_MODEL_PITCH_BASE_DEG) * DEG_TO_RAD;
    }

    private static Vector3f directionVector(Direction facing) {
        return new Vector3f(facing.getStepX(), facing.getStepY(), facing.getStepZ());
    }

    private static float maxFlameLengthBlocks(SmartVectorThrusterBlockEntity blockEntity) {
        return blockEntity.isClusterController() ? CLUSTER_MAX_FLAME_LENGTH_BLOCKS : DEFAULT_MAX_FLAME_LENGTH_BLOCKS;
    }

    /**
     * Carries model +Z onto facing. UP, for example, maps (0,0,1) to (0,1,0).
     */
    private static Quaternionf baseRotation(Direction facing) {
        final Quaternionf rotation = new Quaternionf();
        return switch (facing) {
            case UP -> rotation.rotateX(-HALF_PI);
            case DOWN -> rotation.rotateX(HALF_PI);
            case NORTH -> rotation.rotateY(Mth.PI);
            case WEST -> rotation.rotateY(-HALF_PI);
            case EAST -> rotation.rotateY(HALF_PI);
            case SOUTH -> rotation;
        };
    }

    /**
     * Carries the small model's local +Y onto the mount face. NORTH, for example, maps (0,1,0) to
     * (0,0,-1).
     */
    private static Quaternionf smallMountRotation(Direction mountFace) {
        final Quaternionf rotation = new Quaternionf();
        return switch (mountFace) {
            case UP -> rotation;
            case DOWN -> rotation.rotateX(Mth.PI);
            case NORTH -> rotation.rotateX(-HALF_PI);
            case WEST -> rotation.rotateY(HALF_PI).rotateX(-HALF_PI);
            case EAST -> rotation.rotateY(-HALF_PI).rotateX(-HALF_PI);
            case SOUTH -> rotation.rotateX(HALF_PI);
        };
    }

    /**
     * For each face this equals smallMountRotation applied to local -Z: the neutral nozzle
     * direction, used when rotation yields a near-zero vector.
     */
    private static Vector3f smallNeutralNozzleDirection(Direction mountFace) {
        return switch (mountFace) {
            case UP -> new Vector3f(0.0f, 0.0f, -1.0f);
            case DOWN -> new Vector3f(0.0f, 0.0f, 1.0f);
            case NORTH, WEST, EAST -> new Vector3f(0.0f, -1.0f, 0.0f);
            case SOUTH -> new Vector3f(0.0f, 1.0f, 0.0f);
        };
    }

    // ── 火焰粒子系统 ──────────────────────────────────────────────
    //
    //   每帧生成数以 *_GEN_PER_FRAME 为基线，乘以火焰半径缩放的平方与密度缩放。
    //   每个粒子记录出生时间，由 ThrusterFlameParticles 按年龄过期与绘制。

    private void renderConeFlame(SmartVectorThrusterBlockEntity be, Direction facing,
                                  PoseStack poseStack, MultiBufferSource bufferSource,
                                  float throttle, Vector3f exhaustDir, Vector3f spawnOverride,
                                  float radiusLimit, EffectState effect) {
        // normalize 防御上游发来的非单位向量。
        float ex = exhaustDir.x, ey = exhaustDir.y, ez = exhaustDir.z;
        // Emits cone-mode particles from a disc at the nozzle and draws the whole pool. The
        // exhaust direction must be non-zero; if no spawn point is given, the mouth is placed
        // spawnDist along the direction from the thrust centre.
        float dirSq = ex * ex + ey * ey + ez * ez;
        if (dirSq < 1.0e-9F) {
            return;
        }
        float invDir = (float) (1.0D / Math.sqrt(dirSq));
        ex *= invDir;
        ey *= invDir;
        ez *= invDir;

        final float nozX, nozY, nozZ;
        if (spawnOverride != null) {
            nozX = spawnOverride.x;
            nozY = spawnOverride.y;
            nozZ = spawnOverride.z;
        } else {
            float[] localThrustCenter = be.getLocalThrustCenterOffset();
            float[] localSpawn = be.getLocalConeFlameSpawnOffset();
            float[] thrustCenterBody = SmartVectorThrusterBlockEntity.rotateOffsetByFacing(localThrustCenter, facing);
            float spawnDist = localSpawn[2] - localThrustCenter[2];
            nozX = 0.5f + thrustCenterBody[0] + ex * spawnDist;
            nozY = 0.5f + thrustCenterBody[1] + ey * spawnDist;
            nozZ = 0.5f + thrustCenterBody[2] + ez * spawnDist;
        }

        float[] perp = scratchPerp;
        buildPerp(ex, ey, ez, perp);
        float p1x = perp[0], p1y = perp[1], p1z = perp[2];
        float p2x = perp[3], p2y = perp[4], p2z = perp[5];

        long nowMs = System.currentTimeMillis();
        ThrusterFlameParticles cubes = effect.cone;
        // Expiry runs before the early return below, so the pool still ages out even when no
        // particles are added.
        cubes.expire(nowMs);

        float lengthMultiplier = Mth.clamp(be.flameLengthMultiplier, 0.0F, MAX_FLAME_LENGTH_MULTIPLIER);
        if (lengthMultiplier <= 0.0F) {
            return;
        }
        // Length multipliers above 1 add particles; values below 1 shorten the flame without
        // thinning it.
        final float densityMultiplier = Math.max(1.0F, lengthMultiplier);
        float maxConeLength = maxFlameLengthBlocks(be);
        // For example, maximum 7, multiplier 1 and throttle 0.5 give 3.5 blocks, so speed is 3.5 /
        // 250 = 0.014 blocks per ms. That length is covered over one particle lifetime, never less
        // than 1.5 blocks.
        float effectiveConeLength = Math.max(EXHAUST_MIN_HALF_L, maxConeLength * lengthMultiplier * throttle);
        float speed = effectiveConeLength / EXHAUST_LIFETIME_MS;

        final float flameScale = be.getConeFlameRadiusScale();
        final float densityScale = be.getFlameDensityScale();
        // For example, a radius scale of 2 with density 1 gives 10 × 4 = 40. The emission clock
        // turns this per-frame reference into the count actually emitted now.
        int referenceFrameCount = Math.max(1, Math.round(CONE_GEN_PER_FRAME * flameScale * flameScale * densityMultiplier * densityScale));
        ThreadLocalRandom rng = ThreadLocalRandom.current();

        ThrusterFlameEmissionClock emission = effect.coneClock;
        int genPerFrame = emission.emit(nowMs, referenceFrameCount);
        final long spawnWindowMs = emission.windowMs();

        for (int i = 0; i < genPerFrame; i++) {
            float radAngle = rng.nextFloat() * (float) (2.0D * Math.PI);
            // 出生点在喷口圆盘内均匀散布（sqrt 保证面积均匀）。
            float birthRadius = Float.isFinite(radiusLimit)
                    ? radiusLimit * 0.82f
                    : CONE_RADIUS * flameScale * 0.64f;
            float birthRadial = birthRadius * (float) Math.sqrt(rng.nextFloat());
            float cosA = (float) Math.cos(radAngle), sinA = (float) Math.sin(radAngle);
            // Radial unit direction in the plane across the exhaust, at angle radAngle.
            float rdx = p1x * cosA + p2x * sinA;
            float rdy = p1y * cosA + p2y * sinA;
            float rdz = p1z * cosA + p2z * sinA;

            // 把粒子方向在喷口方向附近做轻微随机偏转（绕喷口方向随机旋转的 polar 角），保留径向宽度。
            float tiltA = rng.nextFloat() * (float) (2.0D * Math.PI);
            float tiltMag = rng.nextFloat() * 0.12f; // polar 角最大 0.12 rad ≈ 6.9°
            float tiltCos = (float) Math.cos(tiltA);
            float tiltSin = (float) Math.sin(tiltA);
            float lx = ex + (p1x * tiltCos + p2x * tiltSin) * tiltMag;
            float ly = ey + (p1y * tiltCos + p2y * tiltSin) * tiltMag;
            float lz = ez + (p1z * tiltCos + p2z * tiltSin) * tiltMag;
            // The offset is perpendicular to a unit direction, so ll is at least 1 and the
            // division is always defined.
            float ll = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
            lx /= ll; ly /= ll; lz /= ll;

            float[] bp = scratchBirthPerp;
            buildPerp(lx, ly, lz, bp);

            // At full throttle the half length ranges over 0.20 to 0.56 blocks, never below 0.1.
            float halfL = Math.max(CONE_MIN_HALF_L, (0.20f + rng.nextFloat() * 0.36f) * throttle);
            float halfT = (0.038f + rng.nextFloat() * 0.038f) * flameScale;
            float baseA = 0.92f - rng.nextFloat() * 0.15f;

            long birthMs = temporalBirthMs(nowMs, spawnWindowMs, i, genPerFrame, rng);
            // The centre sits halfL ahead of the mouth, so each particle's rear end starts at the
            // nozzle.
            cubes.add(nozX + ex * halfL, nozY + ey * halfL, nozZ + ez * halfL,
                    ex * speed, ey * speed, ez * speed,
                    rdx, rdy, rdz, birthRadial,
                    lx, ly, lz,
                    bp[0], bp[1], bp[2], bp[3], bp[4], bp[5],
                    halfL, halfT, baseA, birthMs, EXHAUST_LIFETIME_MS);
        }

        if (cubes.size() == 0) {
            return;
        }
        MultiBufferSource flameBuffers = ThrusterFlameBuffer.prepare(bufferSource);
        VertexConsumer vc = flameBuffers.getBuffer(FlightRenderTypes.CONE_FLAME);
        drawParticles(cubes, poseStack, bufferSource, vc, nowMs, be.flameColor, nozX, nozY, nozZ, ex, ey, ez, radiusLimit);
    }

    /**
     * Spreads births across the emission window, newest first. For example, a 20 ms window, 4
     * particles, index 1 and a random value of 0.5 give a fraction of 0.375, age round(7.5) = 8,
     * so the particle is born at now − 8 ms.
     */
    private static long temporalBirthMs(long nowMs, long spawnWindowMs, int index, int count, ThreadLocalRandom rng) {
        if (spawnWindowMs <= 0L || count <= 0) {
            return nowMs;
        }
        double fraction = (index + rng.nextDouble()) / count;
        long ageMs = Math.round(spawnWindowMs * fraction);
        return nowMs - ageMs;
    }

    private static void addFlatQuad(com.mojang.blaze3d.vertex.VertexConsumer vc, Matrix4f mat,
                                     float cx, float cy, float cz,
                                     float ax, float ay, float az,
                                     float bx, float by, float bz,
                                     float r, float g, float b, float alpha) {
        vc.addVertex(mat, cx - ax + bx, cy - ay + by, cz - az + bz).setColor(r, g, b, alpha);
        vc.addVertex(mat, cx + ax + bx, cy + ay + by, cz + az + bz).setColor(r, g, b, alpha);
        vc.addVertex(mat, cx + ax - bx, cy + ay - by, cz + az - bz).setColor(r, g, b, alpha);
        vc.addVertex(mat, cx - ax - bx, cy - ay - by, cz - az - bz).setColor(r, g, b, alpha);
    }

    // 构建与给定方向垂直的两个单位向量。
    // 结果写入输出参数 out[0..2] = p1, out[3..5] = p2。
    private static void buildPerp(float x, float y, float z, float[] out) {
        // For a unit input, choosing by |x| keeps l1 away from zero: if |x| < 0.9 then y² + z² >
        // 0.19. p2 = dir × p1 is unit only when the input is unit.
        float p1x, p1y, p1z;
        if (Math.abs(x) < 0.9f) { p1x = 0; p1y = z; p1z = -y; }
        else                    { p1x = -z; p1y = 0; p1z = x; }
        float l1 = (float) Math.sqrt(p1x * p1x + p1y * p1y + p1z * p1z);
        p1x /= l1; p1y /= l1; p1z /= l1;
        float p2x = y * p1z - z * p1y;
        float p2y = z * p1x - x * p1z;
        float p2z = x * p1y - y * p1x;
        out[0] = p1x; out[1] = p1y; out[2] = p1z;
        out[3] = p2x; out[4] = p2y; out[5] = p2z;
    }

    /**
     * Emits exhaust-mode particles: streaks near the mouth moving along the exhaust axis, with no
     * radial spread. The first steps match the cone method.
     */
    private void renderExhaustParticles(SmartVectorThrusterBlockEntity be, Direction facing,
                                         PoseStack poseStack, MultiBufferSource bufferSource,
                                         float throttle, Vector3f exhaustDir, Vector3f spawnOverride,
                                         float radiusLimit, EffectState effect) {
        float ex = exhaustDir.x, ey = exhaustDir.y, ez = exhaustDir.z;
        float dirSq = ex * ex + ey * ey + ez * ez;
        if (dirSq < 1.0e-9F) {
            return;
        }
        float invDir = (float) (1.0D / Math.sqrt(dirSq));
        ex *= invDir;
        ey *= invDir;
        ez *= invDir;

        final float spawnX, spawnY, spawnZ;
        if (spawnOverride != null) {
            spawnX = spawnOverride.x;
            spawnY = spawnOverride.y;
            spawnZ = spawnOverride.z;
        } else {
            float[] localThrustCenter = be.getLocalThrustCenterOffset();
            float[] localSpawn = be.getLocalParticleFlameSpawnOffset();
            float[] thrustCenterBody = SmartVectorThrusterBlockEntity.rotateOffsetByFacing(localThrustCenter, facing);
            float spawnDist = localSpawn[2] - localThrustCenter[2];
            spawnX = 0.5f + thrustCenterBody[0] + ex * spawnDist;
            spawnY = 0.5f + thrustCenterBody[1] + ey * spawnDist;
            spawnZ = 0.5f + thrustCenterBody[2] + ez * spawnDist;
        }

        float[] perp = scratchPerp;
        buildPerp(ex, ey, ez, perp);
        float p1x = perp[0], p1y = perp[1], p1z = perp[2];
        float p2x = perp[3], p2y = perp[4], p2z = perp[5];

        long nowMs = System.currentTimeMillis();
        ThrusterFlameParticles particles = effect.exhaust;
        particles.expire(nowMs);

        float lengthMultiplier = Mth.clamp(be.flameLengthMultiplier, 0.0F, MAX_FLAME_LENGTH_MULTIPLIER);
        if (lengthMultiplier <= 0.0F) {
            return;
        }
        // Speed in blocks per ms, with no minimum length unlike the cone. Near-zero throttle makes
        // a short, slow flame.
        float speedMs = maxFlameLengthBlocks(be) * lengthMultiplier * throttle / EXHAUST_LIFETIME_MS;
        float flameScale = be.getFlameRadiusScale();
        float densityScale = be.getFlameDensityScale();
        // No densityMultiplier here, so the length multiplier does not change the exhaust particle
        // count.
        int referenceFrameCount = Math.max(1, Math.round(EXHAUST_GEN_PER_FRAME * flameScale * flameScale * densityScale));
        ThreadLocalRandom rng = ThreadLocalRandom.current();

        ThrusterFlameEmissionClock emission = effect.exhaustClock;
        int genPerFrame = emission.emit(nowMs, referenceFrameCount);
        final long spawnWindowMs = emission.windowMs();
        for (int i = 0; i < genPerFrame; i++) {
            float offAngle = rng.nextFloat() * (float) (2.0D * Math.PI);
            // Birth jitter is a disc of radius 0.03 × flameScale around the mouth.
            float offDist  = rng.nextFloat() * SPREAD * flameScale;
            float cosO = (float) Math.cos(offAngle);
            float sinO = (float) Math.sin(offAngle);
            float sx = spawnX + (p1x * cosO + p2x * sinO) * offDist;
            float sy = spawnY + (p1y * cosO + p2y * sinO) * offDist;
            float sz = spawnZ + (p1z * cosO + p2z * sinO) * offDist;

            // Each velocity component gets ±1% of speed as noise.
            float jitter = speedMs * 0.02F;
            float vx = ex * speedMs + (rng.nextFloat() - 0.5F) * jitter;
            float vy = ey * speedMs + (rng.nextFloat() - 0.5F) * jitter;
            float vz = ez * speedMs + (rng.nextFloat() - 0.5F) * jitter;

            // The random term is at most 1 because throttle is capped at 1, so every exhaust
            // particle gets a half length of exactly 1.5.
            float halfL = Math.max(EXHAUST_MIN_HALF_L, (0.5f + rng.nextFloat() * 0.5f) * throttle);
            float halfT = (0.088f + rng.nextFloat() * 0.088f) * flameScale;
            float baseA = 0.70f + rng.nextFloat() * 0.20f;

            long birthMs = temporalBirthMs(nowMs, spawnWindowMs, i, genPerFrame, rng);
            // The four radial fields are zero and the cross-section basis is the exhaust's own, so
            // all particles share one orientation.
            particles.add(sx + ex * halfL, sy + ey * halfL, sz + ez * halfL,
                    vx, vy, vz,
                    0.0f, 0.0f, 0.0f, 0.0f,
                    ex, ey, ez,
                    p1x, p1y, p1z,
                    p2x, p2y, p2z,
                    halfL, halfT, baseA, birthMs, EXHAUST_LIFETIME_MS);
        }

        if (particles.size() == 0) {
            return;
        }
        MultiBufferSource flameBuffers = ThrusterFlameBuffer.prepare(bufferSource);
        VertexConsumer vc = flameBuffers.getBuffer(FlightRenderTypes.CONE_FLAME);
        drawParticles(particles, poseStack, bufferSource, vc, nowMs, be.flameColor, spawnX, spawnY, spawnZ, ex, ey, ez, radiusLimit);
    }

    /**
     * Draws the pool around the mouth and axis with the current pose.
     */
    private void drawParticles(ThrusterFlameParticles particles, PoseStack poseStack, MultiBufferSource buffers, VertexConsumer vc, long now, int color,
                                float ox, float oy, float oz,
                                float axisX, float axisY, float axisZ,
                                float radiusLimit) {
        int size = particles.size();
        if (size == 0) {
            return;
        }
        Matrix4f pose = poseStack.last().pose();
        // The GPU path is tried only when the buffer allows it; a successful submission skips the
        // vertex path.
        if (ThrusterFlameBuffer.canSubmitGpu(vc, buffers)
                && ThrusterFlameGpu.trySubmit(particles, buffers, pose, now, color,
                ox, oy, oz, axisX, axisY, axisZ, radiusLimit)) {
            return;
        }
        // GPU 提交不可用或失败时，回退到逐顶点写入。
        particles.render(ThrusterFlameBuffer.resolve(vc), pose, now, color,
                ox, oy, oz, axisX, axisY, axisZ, radiusLimit, flameGeometry);
    }

    /**
     * All effect state for one block entity, shared by the large and small paths.
     */
    static final class EffectState {
        /** 喷口当前渲染状态，保持插值端点连续。 */
        final NozzleState nozzle = new NozzleState();
        final ThrusterFlameParticles cone = new ThrusterFlameParticles();
        final ThrusterFlameParticles exhaust = new ThrusterFlameParticles();
        final ThrusterFlameEmissionClock coneClock = new ThrusterFlameEmissionClock();
        final ThrusterFlameEmissionClock exhaustClock = new ThrusterFlameEmissionClock();

        /**
         * Empties both particle pools and resets both emission clocks, so the next emission starts
         * afresh.
         */
        void clearFlames() {
            this.cone.clear();
            this.exhaust.clear();
            this.coneClock.reset();
            this.exhaustClock.reset();
        }
    }

    /**
     * Large thrusters use current and lastMs; small ones use lastMs and the pan/tilt fields. The
     * has* flags mark whether each stored direction has been set.
     */
    private static final class NozzleState {
        final Quaternionf current = new Quaternionf();
        /**
         * -1 marks "never rendered"; both paths snap to the target on that frame.
         */
        long lastMs = -1L;
        /**
         * Last target direction on the small path, used to detect jumps of more than 5°.
         */
        boolean hasTargetDir = false;
        float lastTargetX;
        float lastTargetY;
        float lastTargetZ;
        /**
         * Last drawn flame direction on the large path, for the same 5° check.
         */
        boolean hasFlameDir = false;
        float lastFlameX;
        float lastFlameY;
        float lastFlameZ;
        /**
         * Eased small-nozzle angles in radians; pan is not wrapped.
         */
        boolean hasPanTilt = false;
        float currentPanRad;
        float currentTiltRad;
    }

}
