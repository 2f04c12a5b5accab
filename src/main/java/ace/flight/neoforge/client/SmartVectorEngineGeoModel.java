/*
 * Drives the GeckoLib model of a smart vector thruster block entity by choosing the single or 2x2
 * cluster model, texture and animation file, then posing bones each frame from sampled clip
 * keyframes. setCustomAnimations spins the fan and turns the thrust direction into a smoothed
 * vector in nozzle space. It then blends two of eight direction clips by that vector's azimuth and
 * deflection, aims the nozzle_gimbal bone, and samples the aperture clip by a rate-limited
 * openness. Per-engine smoothing state lives in a weak map of NozzlePose objects, which the
 * direction and aperture paths share, each with its own timestamp. thrustFraction,
 * apertureOpenTarget and apertureOpen give other code in the package the same aperture math.
 */
package ace.flight.neoforge.client;

import ace.flight.block.SmartVectorThrusterBlockEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.keyframe.BoneAnimation;
import software.bernie.geckolib.animation.keyframe.Keyframe;
import software.bernie.geckolib.animation.keyframe.KeyframeStack;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.loading.math.MathValue;
import software.bernie.geckolib.model.GeoModel;

final class SmartVectorEngineGeoModel extends GeoModel<SmartVectorThrusterBlockEntity> {
    static final ResourceLocation TEXTURE_OFF =
            id("textures/block/smart_vector_engine_off.png");
    static final ResourceLocation TEXTURE_ON =
            id("textures/block/smart_vector_engine_on.png");
    static final ResourceLocation TEXTURE_2X2_OFF =
            id("textures/block/smart_vector_engine_2x2_off.png");

    private static final ResourceLocation MODEL =
            id("geo/smart_vector_engine.geo.json");
    private static final ResourceLocation MODEL_2X2 =
            id("geo/smart_vector_engine_2x2.geo.json");
    private static final ResourceLocation ANIMATIONS =
            id("animations/smart_vector_engine.animation.json");
    private static final ResourceLocation ANIMATIONS_2X2 =
            id("animations/smart_vector_engine_2x2.animation.json");
    /**
     * Largest nozzle deflection from its rest axis (+Z in nozzle space); the smoothed target
     * rotation is capped to it, and direction-blend progress reaches 1 at it.
     */
    private static final float MAX_VECTOR_ANGLE_RAD =
            (float) Math.toRadians(40.0);
    /**
     * Compared against squared length, so vectors shorter than 1e-6 count as having no direction.
     */
    private static final float FORCE_EPSILON_SQUARED = 1.0e-12f;
    /**
     * Index i is the clip for azimuth i × 45° in the nozzle's local x/y plane, counting from +x
     * towards +y; applyDirection indexes this array by that rule, so the order matters.
     */
    private static final String[] DIRECTIONS = {
            "right", "up_right", "up", "up_left",
            "left", "down_left", "down", "down_right"
    };
    private static final String APERTURE_ANIMATION =
            "animation.smart_vector_engine.nozzle_open_to_closed";

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(
                "create_flight_control", path);
    }

    /**
     * Per-engine smoothing state; weak keys let an entry go once its block entity is no longer
     * referenced elsewhere.
     */
    private final Map<SmartVectorThrusterBlockEntity, NozzlePose> poses =
            new WeakHashMap<>();

    @Override
    public ResourceLocation getModelResource(SmartVectorThrusterBlockEntity animatable) {
        // Cluster controllers get the 2x2 model; the texture and animation methods below make the
        // same choice, so the three resources always match.
        return animatable.isClusterController() ? MODEL_2X2 : MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(SmartVectorThrusterBlockEntity animatable) {
        return animatable.isClusterController() ? TEXTURE_2X2_OFF : TEXTURE_OFF;
    }

    @Override
    public ResourceLocation getAnimationResource(SmartVectorThrusterBlockEntity animatable) {
        return animatable.isClusterController() ? ANIMATIONS_2X2 : ANIMATIONS;
    }

    @Override
    public void setCustomAnimations(SmartVectorThrusterBlockEntity engine,
                                    long instanceId,
                                    AnimationState<SmartVectorThrusterBlockEntity> state) {
        applyFan(engine, state);
        // Direction bones go back to rest first, so when the blend below is skipped they do not
        // keep the last frame's deflection.
        resetDirectionBones(engine);

        Vector3f local = interpolatedLocalDirection(engine);
        // Angle between the nozzle-space direction and +Z; the clamp keeps acos from seeing
        // rounding just past ±1.
        float angle = (float) Math.acos(Math.clamp(local.z, -1.0f, 1.0f));
        // Fraction of the 40° limit, e.g. a 20° deflection gives 0.5, which becomes the point
        // sampled in each direction clip.
        float progress = Math.clamp(angle / MAX_VECTOR_ANGLE_RAD, 0.0f, 1.0f);
        // Nearly centred nozzles skip the blend, since their azimuth carries no meaning and the
        // bones already sit at rest.
        if (progress > 1.0e-5f) applyDirection(engine, local, progress);

        // The gimbal bone and its children are hidden when the engine has no nozzle for thrust;
        // otherwise it is aimed at the local vector, with pitch from y, yaw from x over z, and no
        // roll.
        getBone("nozzle_gimbal").ifPresent(bone -> {
            bone.setHidden(!engine.hasNozzleForThrust());
            bone.setChildrenHidden(!engine.hasNozzleForThrust());
            bone.setRotX(-(float) Math.asin(Math.clamp(local.y, -1.0f, 1.0f)));
            bone.setRotY((float) Math.atan2(local.x, local.z));
            bone.setRotZ(0.0f);
        });

        applyAperture(engine);
    }

    /**
     * Adds the fan angle to engine_1's rest Z rotation and keeps its rest X and Y.
     */
    private void applyFan(SmartVectorThrusterBlockEntity engine,
                          AnimationState<SmartVectorThrusterBlockEntity> state) {
        getBone("engine_1").ifPresent(bone -> {
            BoneSnapshot snapshot = bone.getInitialSnapshot();
            bone.updateRotation(
                    snapshot.getRotX(),
                    snapshot.getRotY(),
                    snapshot.getRotZ() + fanRotation(engine, state.getPartialTick()));
        });
    }

    /**
     * Derives the fan's Z angle from game time rather than from GeckoLib playback: zero when idle,
     * without a clip, with a zero-length clip or without a level. Otherwise it is a linear ramp
     * from the clip's start value to its end value that runs on for a second clip length before
     * restarting.
     */
    float fanRotation(SmartVectorThrusterBlockEntity engine, float partialTick) {
        Animation animation = getAnimation(engine,
                "animation.smart_vector_engine.fan");
        if (!engine.active || animation == null || !(animation.length() > 0.0)
                || engine.getLevel() == null) return 0.0f;

        for (BoneAnimation bone : animation.boneAnimations()) {
            if (!"engine_1".equals(bone.boneName())) continue;
            List<Keyframe<MathValue>> keys = bone.rotationKeyFrames().zKeyframes();
            double low = sample(keys, 0.0);
            double high = sample(keys, animation.length());
            double time = engine.getLevel().getGameTime() + partialTick;
            double cycle = animation.length() * 2.0;
            // progress runs from 0 to just under 2, so the second half extrapolates past the
            // clip's end value; e.g. length 20 and time 30 give progress 1.5, so low + 1.5 × (high
            // − low).
            double progress = (time % cycle) / animation.length();
            return (float) (low + (high - low) * progress);
        }
        // Reached when the clip animates no engine_1 bone.
        return 0.0f;
    }

    /**
     * Returns a unit vector in nozzle space (+Z points straight out) that eases from frame to
     * frame toward the wanted thrust direction, capped to the 40° limit.
     */
    private Vector3f interpolatedLocalDirection(SmartVectorThrusterBlockEntity engine) {
        Direction nozzle = engine.getNozzleDirection();
        // The rest direction is the nozzle's facing; an inactive engine, or one with no usable
        // target or force, keeps it and so centres the nozzle.
        Vector3f worldThrust = new Vector3f(nozzle.getStepX(),
                nozzle.getStepY(), nozzle.getStepZ());
        if (engine.active) {
            double[] target = engine.targetExhaustDirection;
            // Falls back to the negated allocated force when no valid exhaust direction is set, so
            // the exhaust points opposite the force.
            if (!validDirection(target)) {
                double[] force = engine.allocatedForce;
                if (validDirection(force)) {
                    target = new double[]{-force[0], -force[1], -force[2]};
                }
            }
            if (validDirection(target)) {
                worldThrust.set((float) target[0], (float) target[1], (float) target[2]).normalize();
            }
        }

        // Undoing the facing's base rotation brings the world vector into nozzle space, where the
        // facing itself becomes +Z.
        Vector3f target = baseRotation(nozzle).conjugate().transform(worldThrust).normalize();
        Quaternionf desired = new Quaternionf().rotationTo(new Vector3f(0.0f, 0.0f, 1.0f), target);
        float desiredAngle = (float) Math.acos(Math.clamp(target.z, -1.0f, 1.0f));
        // Beyond 40° the rotation is scaled down by slerping from identity; e.g. an 80° target
        // gives fraction 0.5 and so exactly 40°.
        if (desiredAngle > MAX_VECTOR_ANGLE_RAD) {
            desired = new Quaternionf().slerp(desired, MAX_VECTOR_ANGLE_RAD / desiredAngle);
        }

        NozzlePose pose = poses.computeIfAbsent(engine, ignored -> new NozzlePose());
        long now = System.nanoTime();
        // A new pose snaps to the target instead of swinging in from straight ahead.
        if (pose.lastNano == 0L) {
            pose.rotation.set(desired);
        } else {
            // Frame time is clamped to 0..50 ms, so a stall or a clock jump cannot produce one
            // large swing.
            float dt = Math.min(0.05f, Math.max(0.0f, (now - pose.lastNano) * 1.0e-9f));
                // The absolute dot product picks the shorter path, since q and −q are the same
                // rotation; current is then the angle between the two orientations.
                float dot = Math.abs(pose.rotation.x * desired.x + pose.rotation.y * desired.y
                    + pose.rotation.z * desired.z + pose.rotation.w * desired.w);
            float current = 2.0f * (float) Math.acos(Math.clamp(dot, 0.0f, 1.0f));
            if (current > 1.0e-6f) {
                // The step is the smaller of a speed limit and exponential easing; e.g. dt 0.05 s,
                // 90°/s and a 0.5 rad gap give min(0.157, 0.393) = 0.157 of the way.
                float maxStep = (float) Math.toRadians(engine.nozzleRotationSpeedDegPerSec) * dt;
                float smoothing = (float) (1.0 - Math.exp(-10.0 * dt));
                pose.rotation.slerp(desired, Math.min(1.0f, Math.min(maxStep / current, smoothing)));
            }
        }
        pose.lastNano = now;
        return pose.rotation.transform(new Vector3f(0.0f, 0.0f, 1.0f)).normalize();
    }

    /**
     * True only for a non-null array of at least three finite values whose length exceeds 1e-6.
     */
    private static boolean validDirection(double[] direction) {
        return direction != null && direction.length >= 3
                && Double.isFinite(direction[0])
                && Double.isFinite(direction[1])
                && Double.isFinite(direction[2])
                && direction[0] * direction[0] + direction[1] * direction[1]
                + direction[2] * direction[2] > FORCE_EPSILON_SQUARED;
    }

    /**
     * Restores every bone touched by any of the eight direction clips to its initial rotation; a
     * missing clip is skipped.
     */
    private void resetDirectionBones(SmartVectorThrusterBlockEntity engine) {
        for (String direction : DIRECTIONS) {
            Animation animation = getAnimation(engine,
                    "animation.smart_vector_engine." + direction);
            if (animation == null) continue;
            for (BoneAnimation bone : animation.boneAnimations()) {
                getBone(bone.boneName()).ifPresent(target -> {
                    BoneSnapshot snapshot = target.getInitialSnapshot();
                    target.updateRotation(
                            snapshot.getRotX(),
                            snapshot.getRotY(),
                            snapshot.getRotZ());
                });
            }
        }
    }

    private void applyDirection(SmartVectorThrusterBlockEntity engine,
                                Vector3f local,
                                float progress) {
        // Azimuth in [0, 2π) is scaled to [0, 8), one unit per 45° clip, and & 7 wraps the
        // neighbour of the last clip back to the first.
        double azimuth = Math.atan2(local.y, local.x);
        if (azimuth < 0.0) azimuth += Math.PI * 2.0;
        double position = azimuth * (4.0 / Math.PI);
        int first = (int) Math.floor(position) & 7;
        int second = (first + 1) & 7;
        // E.g. azimuth 350° gives position ≈ 7.78, which selects clips down_right and right with
        // mix 0.78.
        float mix = (float) (position - Math.floor(position));

        Map<String, float[]> firstPose = samplePose(engine, DIRECTIONS[first], progress);
        Map<String, float[]> secondPose = samplePose(engine, DIRECTIONS[second], progress);
        // Bones come from the union of both clips; a bone missing from one clip contributes a zero
        // offset there.
        for (String boneName : firstPose.keySet()) {
            applyDirectionBone(boneName, firstPose, secondPose, mix);
        }
        for (String boneName : secondPose.keySet()) {
            if (!firstPose.containsKey(boneName)) {
                applyDirectionBone(boneName, firstPose, secondPose, mix);
            }
        }
    }

    private void applyDirectionBone(String boneName,
                                    Map<String, float[]> firstPose,
                                    Map<String, float[]> secondPose,
                                    float mix) {
        getBone(boneName).ifPresent(bone -> {
            float[] a = firstPose.getOrDefault(boneName, new float[3]);
            float[] b = secondPose.getOrDefault(boneName, new float[3]);
            BoneSnapshot snapshot = bone.getInitialSnapshot();
            // Offsets are added to the rest rotation, not the current one, so repeated frames do
            // not accumulate.
            bone.updateRotation(
                    snapshot.getRotX() + lerpAngle(a[0], b[0], mix),
                    snapshot.getRotY() + lerpAngle(a[1], b[1], mix),
                    snapshot.getRotZ() + lerpAngle(a[2], b[2], mix));
        });
    }

    /**
     * Wraps the difference into [−π, π] so blending takes the short way round; e.g. going from 3.0
     * to −3.0 moves by about +0.28, not −6.0.
     */
    private static float lerpAngle(float first, float second, float mix) {
        float delta = (float) Math.atan2(Math.sin(second - first), Math.cos(second - first));
        return first + delta * mix;
    }

    /**
     * Samples each bone's X, Y and Z rotation at the same fraction of the clip's length, so
     * progress 0 reads the clip's start and progress 1 reads its end.
     */
    private Map<String, float[]> samplePose(SmartVectorThrusterBlockEntity engine,
                                            String direction,
                                            float progress) {
        Animation animation = getAnimation(engine,
                "animation.smart_vector_engine." + direction);
        Map<String, float[]> result = new HashMap<>();
        // An absent clip yields an empty map, so the blend treats its bones as unrotated.
        if (animation == null) return result;

        for (BoneAnimation bone : animation.boneAnimations()) {
            KeyframeStack<Keyframe<MathValue>> channels = bone.rotationKeyFrames();
            result.put(bone.boneName(), new float[]{
                    sample(channels.xKeyframes(), animation.length() * progress),
                    sample(channels.yKeyframes(), animation.length() * progress),
                    sample(channels.zKeyframes(), animation.length() * progress)
            });
        }
        return result;
    }

    private void applyAperture(SmartVectorThrusterBlockEntity engine) {
        Animation animation = getAnimation(engine, APERTURE_ANIMATION);
        if (animation == null) return;

        // The animation runs from open to closed, so it is sampled at the
        // closed fraction. The rate limit in advanceApertureOpen keeps the
        // opening and closing gradual.
        float closed = 1.0f - advanceApertureOpen(engine);
        for (BoneAnimation bone : animation.boneAnimations()) {
            getBone(bone.boneName()).ifPresent(target -> {
                BoneSnapshot snapshot = target.getInitialSnapshot();
                KeyframeStack<Keyframe<MathValue>> channels = bone.rotationKeyFrames();
                double time = animation.length() * closed;
                target.updateRotation(
                        snapshot.getRotX() + sample(channels.xKeyframes(), time),
                        snapshot.getRotY() + sample(channels.yKeyframes(), time),
                        snapshot.getRotZ() + sample(channels.zKeyframes(), time));
            });
        }
    }

    /**
     * The shutter stays shut below 80% of this engine's own force ceiling and
     * opens proportionally until full thrust. An inactive nozzle, one without
     * fluid or one that cannot thrust has zero vector force, so it is fully shut.
     */
    float advanceApertureOpen(SmartVectorThrusterBlockEntity engine) {
        float thrustFraction = thrustFraction(engine);
        float target = apertureOpenTarget(thrustFraction);
        NozzlePose pose = poses.computeIfAbsent(engine, ignored -> new NozzlePose());
        long now = System.nanoTime();
        // The first call only records the time and leaves openness at 0. Later calls move toward
        // the target by at most 2.5 per second, so a full sweep takes at least 0.4 s, and at most
        // 0.125 per call because of the 50 ms clamp.
        if (pose.lastApertureNano != 0L) {
            float dt = Math.min(0.05f, Math.max(0.0f, (now - pose.lastApertureNano) * 1.0e-9f));
            float step = dt * 2.5f;
            pose.apertureOpen = Math.clamp(target, pose.apertureOpen - step, pose.apertureOpen + step);
        }
        pose.lastApertureNano = now;
        return pose.apertureOpen;
    }

    static float thrustFraction(SmartVectorThrusterBlockEntity engine) {
        double[] force = engine.allocatedForce;
        double magnitude = !engine.active || !validDirection(force) || !engine.hasFluid
                || !engine.hasNozzleForThrust()
                ? 0.0 : Math.sqrt(force[0] * force[0] + force[1] * force[1] + force[2] * force[2]);
        if (magnitude == 0.0) return 0.0f;
        // The ceiling is at least 1, so a zero or tiny limit cannot divide to infinity; e.g. a
        // force of 900 against 1000 gives 0.9.
        double maxForce = Math.max(1.0f, engine.getEffectiveMaxThrustForComputer());
        return (float) Math.clamp(magnitude / maxForce, 0.0, 1.0);
    }

    static float apertureOpenTarget(float thrustFraction) {
        // Maps 0.8..1.0 linearly onto 0..1; e.g. 0.9 gives 0.5, and anything up to 0.8 gives 0.
        return Math.clamp((thrustFraction - 0.8f) / 0.2f, 0.0f, 1.0f);
    }

    /**
     * Read-only view: returns the smoothed openness without advancing its clock, or the unsmoothed
     * target when no pose exists for the engine yet.
     */
    float apertureOpen(SmartVectorThrusterBlockEntity engine) {
        NozzlePose pose = poses.get(engine);
        return pose == null ? apertureOpenTarget(thrustFraction(engine)) : pose.apertureOpen;
    }

    /**
     * Keyframes play back to back, each with its own length, and the first whose end reaches time
     * (or else the last) is interpolated linearly. E.g. lengths 5 and 5 with values 0→10 then
     * 10→30 give 18 at time 7. Times past the end hold the last end value, a zero-length key
     * returns its end value, and no keys gives 0.
     */
    private static float sample(List<Keyframe<MathValue>> keys, double time) {
        if (keys.isEmpty()) return 0.0f;
        double begin = 0.0;
        for (int index = 0; index < keys.size(); index++) {
            Keyframe<MathValue> key = keys.get(index);
            double end = begin + key.length();
            if (time <= end || index == keys.size() - 1) {
                double p = key.length() <= 0.0 ? 1.0
                        : Math.clamp((time - begin) / key.length(), 0.0, 1.0);
                return (float) (key.startValue().get()
                        + (key.endValue().get() - key.startValue().get()) * p);
            }
            begin = end;
        }
        return 0.0f;
    }

    /**
     * Rotation that carries nozzle-space +Z onto the facing's step vector; e.g. UP's −90° turn
     * about X takes (0,0,1) to (0,1,0), and SOUTH is already +Z.
     */
    private static Quaternionf baseRotation(Direction direction) {
        Quaternionf rotation = new Quaternionf();
        return switch (direction) {
            case UP -> rotation.rotateX(-(float) Math.PI / 2.0f);
            case DOWN -> rotation.rotateX((float) Math.PI / 2.0f);
            case NORTH -> rotation.rotateY((float) Math.PI);
            case WEST -> rotation.rotateY(-(float) Math.PI / 2.0f);
            case EAST -> rotation.rotateY((float) Math.PI / 2.0f);
            case SOUTH -> rotation;
        };
    }

    /**
     * Smoothing state for one engine: rotation is the eased nozzle orientation and apertureOpen
     * the eased 0..1 openness, and a zero timestamp means that path has not run yet.
     */
    private static final class NozzlePose {
        final Quaternionf rotation = new Quaternionf();
        long lastNano;
        float apertureOpen;
        long lastApertureNano;
    }
}
