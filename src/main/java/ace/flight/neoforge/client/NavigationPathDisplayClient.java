/*
 * Client side of the navigation path display. Sync payloads go through the handler into one shared
 * NavigationPathDisplayState. Each client tick advances the tick counter and drops stale paths.
 * After particles are drawn, the cached strokes for the current dimension are drawn as
 * camera-facing colored quads. The counter is the single clock for both accept and expire, so
 * arrival stamps and expiry checks use the same scale. Before every accept and every expiry,
 * updateWorld binds the cache to the current player object and dimension. register installs the
 * network handler and all three event listeners.
 */
package ace.flight.neoforge.client;

import ace.flight.neoforge.FlightNetworkingNeoForge;
import ace.flight.network.SetNavigationPathDisplayPayload;
import ace.flight.network.SyncNavigationPathDisplayPayload;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.joml.Matrix4f;
import org.joml.Vector3d;

final class NavigationPathDisplayClient {
    // Strokes whose midpoint is farther than this from the camera are skipped.
    private static final double VIEW_DISTANCE = 1024.0;
    private static final NavigationPathDisplayState STATE = new NavigationPathDisplayState();

    /**
     * Incremented at the end of every client tick; each path stores the value current when its
     * payload arrived.
     */
    private static long ticks;
    /**
     * Player seen at the last update. Render refuses to draw until updateWorld has seen the
     * current player, so paths cached under an earlier player object are never shown.
     */
    private static LocalPlayer lastPlayer;

    private NavigationPathDisplayClient() {
    }

    static void register() {
        FlightNetworkingNeoForge.setNavigationPathDisplayHandler(payload -> {
            var minecraft = Minecraft.getInstance();
            updateWorld(minecraft);
            STATE.accept(payload, ticks);
        });

        NeoForge.EVENT_BUS.addListener(NavigationPathDisplayClient::tick);
        NeoForge.EVENT_BUS.addListener(NavigationPathDisplayClient::render);
        // Setting the dimension to null empties the cache unless it was already null, and
        // forgetting the player makes the next update clear again.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut ignored) -> {
            STATE.setDimension(null);
            lastPlayer = null;
        });
    }

    private static void tick(ClientTickEvent.Post event) {
        ticks++;
        var minecraft = Minecraft.getInstance();
        updateWorld(minecraft);
        STATE.expire(ticks);
    }

    private static void updateWorld(Minecraft minecraft) {
        // A changed player object drops all cached paths.
        if (minecraft.player != lastPlayer) {
            lastPlayer = minecraft.player;
            STATE.clear();
        }
        STATE.setDimension(minecraft.level == null ? null : minecraft.level.dimension().location());
    }

    /**
     * True only when the client has a connection that registers both the set and sync
     * navigation-path channels; a null client or no connection gives false.
     */
    static boolean supported(Minecraft minecraft) {
        var connection = minecraft == null ? null : minecraft.getConnection();
        return connection != null
                && NetworkRegistry.hasChannel(connection, SetNavigationPathDisplayPayload.TYPE.id())
                && NetworkRegistry.hasChannel(connection, SyncNavigationPathDisplayPayload.TYPE.id());
    }

    private static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        var minecraft = Minecraft.getInstance();
        if (minecraft.options.hideGui
                || minecraft.level == null
                || minecraft.player == null
                || minecraft.player != lastPlayer
                || !minecraft.player.isAlive()
                || minecraft.player.isSpectator()) {
            return;
        }

        // Empty when the level's dimension is not the one the state was last set to.
        var paths = STATE.visible(minecraft.level.dimension().location());
        if (paths.isEmpty()) {
            return;
        }

        Vec3 camera = event.getCamera().getPosition();
        var pose = event.getPoseStack().last().pose();
        var buffers = minecraft.renderBuffers().bufferSource();
        var type = FlightRenderTypes.NAVIGATION_PATH;
        // All strokes share one buffer, and endBatch for this type flushes them right away, within
        // the after-particles stage.
        var buffer = buffers.getBuffer(type);
        // Scratch vector reused for every stroke instead of being allocated per quad.
        var side = new Vector3d();

        for (var path : paths) {
            for (var stroke : path.strokes()) {
                drawStroke(buffer, pose, camera, stroke, side);
            }
        }
        buffers.endBatch(type);
    }

    /**
     * Builds one quad per stroke, working in camera-relative doubles that are cast to float only
     * at the vertex, which keeps precision far from the world origin. The stroke midpoint serves
     * both as the distance for culling and width and as the view direction.
     */
    static void drawStroke(
            VertexConsumer buffer,
            Matrix4f pose,
            Vec3 camera,
            NavigationPathDisplayGeometry.Stroke stroke,
            Vector3d side
    ) {
        var startPosition = stroke.start();
        var endPosition = stroke.end();
        double ax = startPosition.x() - camera.x;
        double ay = startPosition.y() - camera.y;
        double az = startPosition.z() - camera.z;
        double bx = endPosition.x() - camera.x;
        double by = endPosition.y() - camera.y;
        double bz = endPosition.z() - camera.z;

        double centerX = (ax + bx) * 0.5;
        double centerY = (ay + by) * 0.5;
        double centerZ = (az + bz) * 0.5;
        double distanceSquared = centerX * centerX + centerY * centerY + centerZ * centerZ;
        if (distanceSquared > VIEW_DISTANCE * VIEW_DISTANCE) {
            return;
        }

        double dx = bx - ax;
        double dy = by - ay;
        double dz = bz - az;
        // Expand perpendicular to both the stroke and the view direction.
        side.set(dx, dy, dz).cross(centerX, centerY, centerZ);
        if (side.lengthSquared() < 1.0e-12) {
            // When looking along the stroke, fall back to a horizontal axis.
            side.set(dx, dy, dz).cross(0.0, 1.0, 0.0);
        }
        // Both cross products vanish only when the stroke has no length, or is vertical and seen
        // end-on; nothing is drawn then.
        if (side.lengthSquared() < 1.0e-12) {
            return;
        }
        // Half-width grows by 0.0015 per block of distance, clamped to 0.025..1.4. At 100 blocks
        // it is 0.15, it stays at 0.025 inside about 16.7 blocks, and it reaches the 1.4 cap near
        // 933 blocks.
        side.normalize(Math.clamp(Math.sqrt(distanceSquared) * 0.0015, 0.025, 1.4));

        // Colors are packed ARGB with alpha in the top byte, so target history at 0xB7 is drawn
        // more transparent than the other two sources.
        int color = switch (stroke.source()) {
            case ADOPTED_PLAN -> 0xE457F4FF;
            case TARGET_HISTORY -> 0xB7B7F8C2;
            case NOMINAL_PREVIEW -> 0xE5FFC66E;
        };
        // Vertices go start+side, start−side, end−side, end+side, tracing the outline in order;
        // the render type has culling off, so either winding shows.
        buffer.addVertex(pose, (float) (ax + side.x), (float) (ay + side.y), (float) (az + side.z)).setColor(color);
        buffer.addVertex(pose, (float) (ax - side.x), (float) (ay - side.y), (float) (az - side.z)).setColor(color);
        buffer.addVertex(pose, (float) (bx - side.x), (float) (by - side.y), (float) (bz - side.z)).setColor(color);
        buffer.addVertex(pose, (float) (bx + side.x), (float) (by + side.y), (float) (bz + side.z)).setColor(color);
    }
}
