/*
 * Lets mouse-flight client code read and steer an optional mod's aim camera through reflection,
 * with no compile-time dependency. initialize runs on the first call to viewState, applyWorldLook
 * or mouseFlightOwnsView and caches Method handles in static fields. Any lookup or invocation
 * failure sets available to false for the rest of the session. viewState turns the reflected flags
 * into a ViewState, but first asks mouseFlightOwnsView, which makes it report NONE when both
 * controllers share one containing SubLevel. That ownership answer is cached per game tick.
 */
package ace.flight.neoforge.client;

import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.physics.AttitudeTargetUtil;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Optional reflective bridge to Create: Fire Control's client camera state. All lookups are
 * resolved once; if the mod is absent or its API changes, the bridge reports no camera ownership.
 */
public final class FireControlCameraCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String CLIENT_AIM_STATE = "com.hooya.stabilizedturret.client.ClientAimState";

    /**
     * Set before the lookups run, so a failed initialization is never retried.
     */
    private static boolean initialized;
    /**
     * Becomes false when the aim-state class or any of its eight methods is missing, and later
     * whenever a reflective call throws.
     */
    private static boolean available;
    /**
     * Limits logInvocationFailure to a single warning even if many calls fail.
     */
    private static boolean invocationFailureLogged;
    private static Method isActive;
    private static Method shouldLockFirstPerson;
    private static Method isScoped;
    private static Method isPodView;
    private static Method isOpticalView;
    private static Method getStableWorldYaw;
    private static Method getStableWorldPitch;
    private static Method applyWorldLook;
    /**
     * May stay null while available is true; ownership detection is then off, and
     * mouseFlightOwnsView returns false.
     */
    private static Method findControllerForVehicle;
    /**
     * Typed Object and compared by identity with minecraft.level, so switching levels invalidates
     * the cache.
     */
    private static Object cachedLevel;
    private static Entity cachedVehicle;
    private static MouseFlightControllerBlockEntity cachedMouseController;
    // The structure lookup result is cached for one game tick per level, vehicle and controller.
    private static long cachedGameTime = Long.MIN_VALUE;
    private static boolean cachedMouseFlightOwnership;

    private FireControlCameraCompat() {
    }

    public static ViewState viewState() {
        initialize();
        if (!available) {
            return ViewState.NONE;
        }

        // When the mouse-flight controller and the Fire Control controller share the mounted
        // SubLevel, mouse flight owns the view and the camera state is reported as inactive.
        if (mouseFlightOwnsView()) {
            return ViewState.NONE;
        }

        try {
            // The boolean cast unboxes the reflected result; a wrong return type throws, reaches
            // the catch below and disables the bridge.
            if (!(boolean) isActive.invoke(null)) {
                return ViewState.NONE;
            }

            final boolean scoped = (boolean) isScoped.invoke(null);
            final boolean pod = (boolean) isPodView.invoke(null);
            final boolean optical = (boolean) isOpticalView.invoke(null);
            final boolean stableFirstPerson = (boolean) shouldLockFirstPerson.invoke(null);
            // Precedence is pod, then optical, then stable first person; e.g. pod and optical both
            // true gives POD.
            final ViewOwner owner = pod
                ? ViewOwner.POD
                : optical
                    ? ViewOwner.OPTICAL
                    : stableFirstPerson ? ViewOwner.STABLE_FIRST_PERSON : ViewOwner.NONE;
            final float yaw = ((Number) getStableWorldYaw.invoke(null)).floatValue();
            final float pitch = ((Number) getStableWorldPitch.invoke(null)).floatValue();
            // A NaN or infinite angle keeps active true but forces owner NONE, so ownsView()
            // reports false even though the angles are carried along.
            if (!Float.isFinite(yaw) || !Float.isFinite(pitch)) {
                return new ViewState(true, ViewOwner.NONE, stableFirstPerson, scoped,
                    pod, optical, yaw, pitch);
            }
            return new ViewState(true, owner, stableFirstPerson, scoped, pod, optical, yaw, pitch);
        } catch (final Throwable throwable) {
            logInvocationFailure(throwable);
            return ViewState.NONE;
        }
    }

    public static boolean applyWorldLook(final LocalPlayer player, final Vector3d worldDirection) {
        initialize();
        // A squared length below 1.0e-8 means a length under 1.0e-4, so near-zero directions are
        // refused and nothing is applied.
        if (!available || player == null || worldDirection == null || !worldDirection.isFinite()
            || worldDirection.lengthSquared() < 1.0e-8) {
            return false;
        }
        // Normalizes a copy and leaves the caller's vector unchanged; e.g. (0, 0, 2) becomes (0,
        // 0, 1) before it is converted to Vec3.
        final Vector3d normalized = new Vector3d(worldDirection).normalize();
        try {
            applyWorldLook.invoke(null, player, new Vec3(normalized.x, normalized.y, normalized.z));
            return true;
        } catch (final Throwable throwable) {
            logInvocationFailure(throwable);
            return false;
        }
    }

    /**
     * True only when the currently mounted SubLevel carries both the active mouse-flight
     * controller and the Fire Control controller found for the player's vehicle.
     */
    public static boolean mouseFlightOwnsView() {
        initialize();
        if (!available || findControllerForVehicle == null) {
            return false;
        }

        final Minecraft minecraft = Minecraft.getInstance();
        final MouseFlightControllerBlockEntity mouseController =
            MouseFlightControllerClient.activeControllerForCompat();
        final Entity vehicle = minecraft.player == null ? null : minecraft.player.getVehicle();
        // The controller must be live and in the player's current client level, otherwise no
        // reflective lookup is made.
        if (minecraft.level == null || vehicle == null || mouseController == null
            || mouseController.isRemoved() || mouseController.getLevel() != minecraft.level) {
            return false;
        }

        final long gameTime = minecraft.level.getGameTime();
        // All four keys must match by identity. A new tick, vehicle, controller or level forces a
        // fresh structure lookup, while repeat calls within one tick reuse the stored answer.
        if (cachedLevel == minecraft.level && cachedVehicle == vehicle
            && cachedMouseController == mouseController && cachedGameTime == gameTime) {
            return cachedMouseFlightOwnership;
        }

        cachedLevel = minecraft.level;
        cachedVehicle = vehicle;
        cachedMouseController = mouseController;
        cachedGameTime = gameTime;
        cachedMouseFlightOwnership = resolveSameStructure(minecraft, vehicle, mouseController);
        return cachedMouseFlightOwnership;
    }

    /**
     * True when mouse flight is active and either owns the view or Fire Control is active
     * without owning the view itself.
     */
    public static boolean mouseFlightOwnsFreeLook() {
        // Nothing else is checked unless MouseFlightControllerClient reports mouse flight as
        // active.
        if (!MouseFlightControllerClient.isActive()) {
            return false;
        }
        if (mouseFlightOwnsView()) {
            return true;
        }
        // viewState repeats the ownership check, which is answered from the per-tick cache or the
        // early exits. The result is true when the camera is active but owns no view, including
        // the non-finite-angle case.
        final ViewState state = viewState();
        return state.active() && !state.ownsView();
    }

    private static boolean resolveSameStructure(
        final Minecraft minecraft,
        final Entity vehicle,
        final MouseFlightControllerBlockEntity mouseController
    ) {
        try {
            // The found controller counts only if it is a non-removed BlockEntity in the client's
            // current level.
            final Object fireController = findControllerForVehicle.invoke(null, minecraft.level, vehicle);
            if (!(fireController instanceof BlockEntity fireControllerBlockEntity)
                || fireControllerBlockEntity.isRemoved()
                || fireControllerBlockEntity.getLevel() != minecraft.level) {
                return false;
            }

            // Each controller's containing SubLevel is looked up from its own level, position and
            // block entity; ownership requires both lookups to resolve to the same SubLevel.
            final Object mouseSubLevel = AttitudeTargetUtil.getContainingSubLevel(
                mouseController.getLevel(), mouseController.getBlockPos(), mouseController);
            final Object fireSubLevel = AttitudeTargetUtil.getContainingSubLevel(
                fireControllerBlockEntity.getLevel(), fireControllerBlockEntity.getBlockPos(),
                fireControllerBlockEntity);
            return sameSubLevel(mouseSubLevel, fireSubLevel);
        } catch (final Throwable ignored) {
            // Ownership is treated as absent if the optional lookup fails.
            return false;
        }
    }

    private static boolean sameSubLevel(final Object first, final Object second) {
        if (first == null || second == null) {
            return false;
        }
        // Identity and equals are tried first; only after both fail are the objects compared
        // through a public getUniqueId method looked up on each.
        if (first == second || Objects.equals(first, second)) {
            return true;
        }
        try {
            final Object firstId = first.getClass().getMethod("getUniqueId").invoke(first);
            final Object secondId = second.getClass().getMethod("getUniqueId").invoke(second);
            return Objects.equals(firstId, secondId);
        } catch (final ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        try {
            // A missing class is the normal case when the mod is absent and logs nothing; any
            // other failure, such as a renamed method, logs a warning.
            final Class<?> aimState = Class.forName(CLIENT_AIM_STATE);
            isActive = aimState.getMethod("isActive");
            shouldLockFirstPerson = aimState.getMethod("shouldLockFirstPerson");
            isScoped = aimState.getMethod("isScoped");
            isPodView = aimState.getMethod("isPodView");
            isOpticalView = aimState.getMethod("isOpticalView");
            getStableWorldYaw = aimState.getMethod("getStableWorldYaw");
            getStableWorldPitch = aimState.getMethod("getStableWorldPitch");
            applyWorldLook = aimState.getMethod("applyWorldLook", LocalPlayer.class, Vec3.class);
            available = true;
            // Runs only after the core methods resolve; a failure here leaves available true and
            // disables only ownership detection.
            initializeOwnershipBridge();
        } catch (final ClassNotFoundException ignored) {
            available = false;
        } catch (final Throwable throwable) {
            available = false;
            LOGGER.warn(
                "Create: Fire Control was found, but its camera compatibility API is unsupported",
                throwable);
        }
    }

    private static void initializeOwnershipBridge() {
        try {
            final Class<?> controllerTracker = Class.forName(
                "com.hooya.stabilizedturret.content.controller.ControllerTracker");
            findControllerForVehicle =
                controllerTracker.getMethod("findForVehicle", Level.class, Entity.class);
        } catch (final ClassNotFoundException ignored) {
            findControllerForVehicle = null;
        } catch (final Throwable throwable) {
            findControllerForVehicle = null;
            LOGGER.warn(
                "Create: Fire Control was found, but same-structure mouse-flight ownership is unsupported",
                throwable);
        }
    }

    private static void logInvocationFailure(final Throwable throwable) {
        // Clears available for good, since initialized stays true and initialize never resets it;
        // every later call returns NONE or false.
        available = false;
        if (invocationFailureLogged) {
            return;
        }
        invocationFailureLogged = true;
        LOGGER.warn("Create: Fire Control camera compatibility stopped responding; using native mouse-flight handling",
            throwable);
    }

    public enum ViewOwner {
        NONE,
        STABLE_FIRST_PERSON,
        OPTICAL,
        POD;

        /**
         * Every owner except NONE holds the view.
         */
        public boolean ownsView() {
            return this != NONE;
        }

        /** Only the POD view freezes the mouse-flight target. */
        public boolean freezesMouseFlightTarget() {
            return this == POD;
        }
    }

    public record ViewState(
        boolean active,
        ViewOwner owner,
        boolean stableFirstPerson,
        boolean scoped,
        boolean pod,
        boolean optical,
        float worldYaw,
        float worldPitch
    ) {
        /**
         * Returned for every inactive, unavailable or failed case, with both angles set to zero.
         */
        private static final ViewState NONE = new ViewState(
            false, ViewOwner.NONE, false, false, false, false, 0f, 0f);

        public boolean ownsView() {
            return owner.ownsView();
        }

        public boolean freezesMouseFlightTarget() {
            return owner.freezesMouseFlightTarget();
        }
    }
}
