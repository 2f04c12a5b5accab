/*
 * Runs on the client, driven by the per-controller tick that register installs through
 * PlatformHooks. Three static fields tie tick, the two network handlers and the HUD together: the
 * active controller, the last synced revision and the last aim. tick claims a controller when the
 * player starts piloting it and sends the aim. onTargetSync and onViewReset act only for that
 * controller, and renderHud draws from lastAim. forget clears all three on release, on claiming a
 * new controller and on logout, so each session starts at revision 0.
 */
package ace.flight.neoforge.client;

import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.control.MouseFlightReticle;
import ace.flight.neoforge.FlightNetworkingNeoForge;
import ace.flight.network.ResetMouseFlightViewPayload;
import ace.flight.network.SetMouseFlightTargetPayload;
import ace.flight.network.SyncMouseFlightTargetPayload;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.platform.PlatformHooks;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * The local pilot's side of mouse flight. While the player rides on the body of a controller's bound seat and the
 * controller has mouse control on, where the player looks is the aim: it is sent every client tick (the server's lease
 * lapses without it), kept within the controller's aim cone about the nose, and stamped with the last target revision
 * the server synced. A target sync turns the view onto the server's direction; a view reset turns it onto the nose.
 * Getting off sends the zero direction that releases the lease. While a controller is active, a HUD layer draws the
 * target circle and the aircraft crosshair.
 */
public final class MouseFlightControllerClient {
    /**
     * Sizes in GUI pixels for the preview drawings. The crosshair's arms run 6 pixels beyond a gap
     * of 2.
     */
    private static final int PREVIEW_TARGET_RADIUS = 7;
    private static final int PREVIEW_CROSSHAIR_ARM = 6;
    private static final int PREVIEW_CROSSHAIR_GAP = 2;
    private static final ResourceLocation HUD_LAYER =
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "mouse_flight_hud");

    /**
     * Static, so only one controller is piloted at a time across every controller's tick.
     */
    @Nullable
    private static MouseFlightControllerBlockEntity active;
    /**
     * The revision of the last target sync from the server, echoed in every aim so the server can
     * tell which target the client has applied. It is 0 until the first sync.
     */
    private static long appliedRevision;
    /** The last aim sent; Fire Control's pod view holds it. */
    @Nullable
    private static Vector3d lastAim;

    private MouseFlightControllerClient() {
    }

    public static void register() {
        PlatformHooks.setMouseFlightControllerClientTicker(MouseFlightControllerClient::tick);
        FlightNetworkingNeoForge.setMouseFlightViewResetHandler(MouseFlightControllerClient::onViewReset);
        FlightNetworkingNeoForge.setMouseFlightTargetSyncHandler(MouseFlightControllerClient::onTargetSync);
        // Logging out clears the state, so no controller from the old level stays active.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> forget());
    }

    /** The controller the local player is flying now, for other mods' camera compatibility. */
    @Nullable
    public static MouseFlightControllerBlockEntity activeControllerForCompat() {
        MouseFlightControllerBlockEntity controller = active;
        Minecraft minecraft = Minecraft.getInstance();
        // A controller that was removed, or that belongs to another level than the client's
        // current one, is not reported even while active still points at it. tick then lets
        // another controller take over.
        return controller != null && !controller.isRemoved() && controller.getLevel() == minecraft.level
                ? controller : null;
    }

    public static boolean isActive() {
        return activeControllerForCompat() != null;
    }

    /** Each client tick of each controller in the client's level. */
    static void tick(MouseFlightControllerBlockEntity controller) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // A controller the player no longer pilots (wrong level, not riding, or mouse control off)
        // releases only if it is the active one. Idle controllers send nothing.
        if (player == null || controller.getLevel() != player.level() || !pilots(player, controller)) {
            if (active == controller) {
                release(controller);
            }
            return;
        }
        if (active != controller) {
            // One controller at a time: another on the same body waits until the first lets go. One that went away
            // (broken, or left behind in another level) no longer counts.
            if (activeControllerForCompat() != null) {
                return;
            }
            forget();
            active = controller;
        }
        // While FireControlCameraCompat reports the target frozen, the last aim is resent
        // unchanged. Otherwise the look direction is clamped into the aim cone about the nose.
        Vector3d aim = FireControlCameraCompat.viewState().freezesMouseFlightTarget() && lastAim != null
                ? lastAim : withinAimCone(lookDirection(player), nose(controller), controller.maxAimAngleDegrees);
        // Kept for renderHud, which draws the target circle where this aim points.
        lastAim = aim;
        // The leveling angle depends on the field of view and the GUI-scaled height, so it is
        // worked out again every tick in case either changed.
        double leveling = MouseFlightReticle.levelingAngle(minecraft.options.fov().get(),
                minecraft.getWindow().getGuiScaledHeight());
        // A free view looks about without steering: the target then stays on the nose.
        PacketDistributor.sendToServer(new SetMouseFlightTargetPayload(controller.getBlockPos(), appliedRevision,
                (float) aim.x, (float) aim.y, (float) aim.z, (float) leveling, !controller.mouseViewLockEnabled));
    }

    /**
     * The server's direction for the target: its revision is echoed from now on, and the view turns onto it unless
     * the target follows the nose while the view is free.
     */
    static void onTargetSync(SyncMouseFlightTargetPayload payload, IPayloadContext context) {
        // enqueueWork runs the body on the client's main thread, where the static state and the
        // player are touched.
        context.enqueueWork(() -> {
            MouseFlightControllerBlockEntity controller = activeControllerForCompat();
            // A sync for any position other than the active controller's is dropped, so the
            // revision always belongs to the active target.
            if (controller == null || !controller.getBlockPos().equals(payload.pos())) {
                return;
            }
            appliedRevision = payload.revision();
            if (!payload.followNose()) {
                look(new Vector3d(payload.directionX(), payload.directionY(), payload.directionZ()));
            }
        });
    }

    static void onViewReset(ResetMouseFlightViewPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            MouseFlightControllerBlockEntity controller = activeControllerForCompat();
            if (controller != null && controller.getBlockPos().equals(payload.pos())) {
                look(nose(controller));
            }
        });
    }

    /**
     * The HUD while a controller is active, as the camera sees it: the target circle where the aim points, moved down
     * the screen by the target offset (a share of the screen's height), and the aircraft crosshair on the point
     * noseCrosshairDistance ahead of the controller along the nose, each in the controller's colour.
     */
    static void renderHud(GuiGraphics graphics, DeltaTracker deltaTracker) {
        MouseFlightControllerBlockEntity controller = activeControllerForCompat();
        Vector3d aim = lastAim;
        if (controller == null || aim == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 eye = camera.getPosition();
        // The controller's centre is taken out of its sub-level into world space. The nose point
        // is then made relative to the camera, so onScreen can treat it as a direction.
        Vec3 from = Sable.HELPER.projectOutOfSubLevel(controller.getLevel(), Vec3.atCenterOf(controller.getBlockPos()));
        Vector3d ahead = nose(controller).mul(controller.noseCrosshairDistance)
                .add(from.x - eye.x, from.y - eye.y, from.z - eye.z);
        int height = minecraft.getWindow().getGuiScaledHeight();
        // Each mark is skipped when its point lies behind the camera.
        int[] crosshair = onScreen(camera, ahead);
        if (crosshair != null) {
            drawAircraftCrosshairPreview(graphics, crosshair[0], crosshair[1], controller.aircraftReticleColor);
        }
        int[] target = onScreen(camera, aim);
        if (target != null) {
            // TARGET_RADIUS is in pixels at the reference height, as the leveling radius is.
            int radius = Math.round(MouseFlightReticle.TARGET_RADIUS
                    * Math.max(0.1F, height / MouseFlightReticle.REFERENCE_HEIGHT));
            // The offset is a share of the height: 0.05 at a height of 240 moves the circle 12
            // pixels down.
            drawTargetCircle(graphics, target[0], target[1] + (int) Math.round(controller.mouseTargetYOffset * height),
                    radius, controller.targetReticleColor);
        }
    }

    /** Where a direction from the camera meets the GUI-scaled screen, at the game's field of view; null behind it. */
    @Nullable
    private static int[] onScreen(Camera camera, Vector3d direction) {
        Minecraft minecraft = Minecraft.getInstance();
        // Depth is the distance along the view axis. At or below the small threshold the point is
        // beside or behind the camera, and the negated test also refuses NaN.
        double depth = direction.dot(new Vector3d(camera.getLookVector()));
        if (!(depth > 1.0e-6)) {
            return null;
        }
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();
        // This gives pixels per unit at the given depth. With a field of view of 70 and a height
        // of 240, tan(35°) ≈ 0.70, so one unit sideways at depth 1 is about 171 pixels.
        double scale = height * 0.5 / Math.tan(Math.toRadians(minecraft.options.fov().get()) * 0.5) / depth;
        // Screen x grows to the right and y grows downward, so the left and up components are
        // subtracted from the centre.
        return new int[]{(int) Math.round(width * 0.5 - direction.dot(new Vector3d(camera.getLeftVector())) * scale),
                (int) Math.round(height * 0.5 - direction.dot(new Vector3d(camera.getUpVector())) * scale)};
    }

    /** A cross with an open centre, as the nose crosshair is drawn. */
    public static void drawAircraftCrosshairPreview(GuiGraphics graphics, int x, int y, int rgb) {
        int color = 0xFF000000 | rgb;
        int reach = PREVIEW_CROSSHAIR_GAP + PREVIEW_CROSSHAIR_ARM;
        // fill's end is exclusive, so the left arm covers x - 8 to x - 3 and the right arm x + 3
        // to x + 8, leaving x - 2 to x + 2 open. The vertical arms do the same.
        graphics.fill(x - reach, y, x - PREVIEW_CROSSHAIR_GAP, y + 1, color);
        graphics.fill(x + PREVIEW_CROSSHAIR_GAP + 1, y, x + reach + 1, y + 1, color);
        graphics.fill(x, y - reach, x + 1, y - PREVIEW_CROSSHAIR_GAP, color);
        graphics.fill(x, y + PREVIEW_CROSSHAIR_GAP + 1, x + 1, y + reach + 1, color);
    }

    /** A one-pixel ring, as the target circle is drawn. */
    public static void drawTargetCirclePreview(GuiGraphics graphics, int x, int y, int rgb) {
        drawTargetCircle(graphics, x, y, PREVIEW_TARGET_RADIUS, rgb);
    }

    private static void drawTargetCircle(GuiGraphics graphics, int x, int y, int r, int rgb) {
        int color = 0xFF000000 | rgb;
        // Stepping along both axes leaves no gaps where the ring runs steep or flat.
        for (int d = -r; d <= r; d++) {
            // For r = 7 and d = 3, across = round(sqrt(40)) = 6, which sets pixels at (x ± 3, y ±
            // 6) and (x ± 6, y ± 3).
            int across = (int) Math.round(Math.sqrt(r * r - d * d));
            graphics.fill(x + d, y - across, x + d + 1, y - across + 1, color);
            graphics.fill(x + d, y + across, x + d + 1, y + across + 1, color);
            graphics.fill(x - across, y + d, x - across + 1, y + d + 1, color);
            graphics.fill(x + across, y + d, x + across + 1, y + d + 1, color);
        }
    }

    /** Mouse control on, and the player rides on the body that carries the bound seat. */
    private static boolean pilots(LocalPlayer player, MouseFlightControllerBlockEntity controller) {
        // These cheap checks come first, so the sub-level lookup only runs for a seated player on
        // a live controller with mouse control on.
        if (!controller.mouseControlEnabled || controller.isRemoved() || player.getVehicle() == null) {
            return false;
        }
        try {
            // A failed lookup counts as not piloting instead of breaking the tick.
            return controller.isMouseSeatStructure(AttitudeTargetUtil.getVehicleSubLevel(player));
        } catch (Exception notOnABody) {
            return false;
        }
    }

    private static void release(MouseFlightControllerBlockEntity controller) {
        // Sent with the current revision before forget resets it to 0.
        PacketDistributor.sendToServer(new SetMouseFlightTargetPayload(controller.getBlockPos(), appliedRevision,
                0.0F, 0.0F, 0.0F));
        forget();
    }

    private static void forget() {
        active = null;
        appliedRevision = 0L;
        lastAim = null;
    }

    /** The body's forward in the world: the controller's forward facing turned by its body's pose. */
    static Vector3d nose(MouseFlightControllerBlockEntity controller) {
        // Facings other than south, east and west, north included, give -Z.
        Vector3d forward = switch (controller.bodyForwardFacing) {
            case SOUTH -> new Vector3d(0, 0, 1);
            case EAST -> new Vector3d(1, 0, 0);
            case WEST -> new Vector3d(-1, 0, 0);
            default -> new Vector3d(0, 0, -1);
        };
        ClientSubLevel body = ClientSubLevelResolver.resolve(controller);
        // Without a resolved body, the unrotated facing is returned.
        return body == null ? forward : body.logicalPose().orientation().transform(forward);
    }

    /** An aim further than maxDegrees from the nose is turned back onto the cone's edge. */
    static Vector3d withinAimCone(Vector3d aim, Vector3d nose, double maxDegrees) {
        double angle = aim.angle(nose);
        double max = Math.toRadians(maxDegrees);
        // An aim exactly on the cone's edge is kept as it is.
        if (!(angle > max)) {
            return aim;
        }
        // Turn the nose toward the aim by the cone's angle, in the plane they span.
        Vector3d axis = new Vector3d(nose).cross(aim);
        if (axis.lengthSquared() < 1.0e-12) {
            // Straight behind: any side will do.
            axis.set(Math.abs(nose.y) < 0.9 ? new Vector3d(0, 1, 0) : new Vector3d(1, 0, 0)).cross(nose);
        }
        axis.normalize();
        return new Vector3d(nose).rotateAxis(max, axis.x, axis.y, axis.z).normalize();
    }

    /** Where the player looks, from the game's yaw (0 along +Z) and pitch (positive down). */
    static Vector3d lookDirection(LocalPlayer player) {
        double yaw = Math.toRadians(player.getYRot());
        double pitch = Math.toRadians(player.getXRot());
        // Yaw 0 and pitch 0 give (0, 0, 1), yaw 90 gives (-1, 0, 0), and pitch 90 gives (0, -1,
        // 0), straight down.
        return new Vector3d(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** Turns the view onto a world direction, through Fire Control's camera when it holds the view. */
    private static void look(Vector3d direction) {
        LocalPlayer player = Minecraft.getInstance().player;
        // A zero, tiny or non-finite direction leaves the view alone. When FireControlCameraCompat
        // applies the look itself, the player's rotation is not touched.
        if (player == null || !direction.isFinite() || direction.lengthSquared() < 1.0e-8
                || FireControlCameraCompat.applyWorldLook(player, direction)) {
            return;
        }
        Vector3d unit = new Vector3d(direction).normalize();
        // Inverts lookDirection: (0, 0, 1) gives yaw 0. y is clamped to [-1, 1] so rounding can't
        // push asin out of its domain.
        player.setYRot((float) Math.toDegrees(Math.atan2(-unit.x, unit.z)));
        player.setXRot((float) Math.toDegrees(-Math.asin(Math.max(-1.0, Math.min(1.0, unit.y)))));
    }

    /** The HUD layer, registered on the mod bus. */
    @EventBusSubscriber(modid = "create_flight_control", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class HudLayer {
        private HudLayer() {
        }

        @SubscribeEvent
        public static void register(RegisterGuiLayersEvent event) {
            // Drawn above every other GUI layer; renderHud returns at once when no controller is
            // active.
            event.registerAboveAll(HUD_LAYER, MouseFlightControllerClient::renderHud);
        }
    }
}
