package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.NavigationProfileBuilderBlockEntity.ApplyResult;
import ace.flight.block.NavigationProfileBuilderBlockEntity.ConfigurationState;
import ace.flight.block.NavigationProfileBuilderBlockEntity.SaveResult;
import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.host.FlightHost;
import ace.flight.navigation.NavigationProfileCodec;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileDefinition.AfnChannel;
import ace.flight.navigation.NavigationProfileDefinition.AfnValueKind;
import ace.flight.navigation.NavigationProfileDefinition.AfnVariableReference;
import ace.flight.navigation.NavigationProfileDefinition.AttitudeControl;
import ace.flight.navigation.NavigationProfileDefinition.EndBehavior;
import ace.flight.navigation.NavigationProfileDefinition.FixedAngle;
import ace.flight.navigation.NavigationProfileDefinition.FlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.OrbitDirection;
import ace.flight.navigation.NavigationProfileDefinition.OrbitFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.PathEntry;
import ace.flight.navigation.NavigationProfileDefinition.SmoothDirectFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.VelocityDirection;
import ace.flight.navigation.NavigationProfileDefinition.VariableReference;
import ace.flight.navigation.NavigationProfileDefinition.Waypoint;
import ace.flight.navigation.NavigationProfileDefinition.WaypointRoute;
import ace.flight.navigation.NavigationProfileSlotSnapshot;
import ace.flight.network.CaptureNavigationProfileBuilderAfnChannelPayload;
import ace.flight.network.RequestNavigationProfileBuilderSnapshotPayload;
import ace.flight.network.SetNavigationProfileBuilderConfigPayload;
import ace.flight.network.SyncNavigationProfileBuilderAfnChannelPayload;
import ace.flight.network.SyncNavigationProfileBuilderSnapshotPayload;
import ace.flight.platform.PlatformHooks;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The profile builder from the start in the stand-in host: placed as its registered block, used by
 * the host's player, and driven through its menu the way the networking handlers drive it, with
 * every payload taken over the wire.
 */
class NavigationProfileBuilderJobsTest {
    private static final ResourceLocation OVERWORLD = ResourceLocation.withDefaultNamespace("overworld");
    private static ServerLevel level;
    private static ServerPlayer player;
    private static int plots;

    @BeforeAll
    static void boot() throws Exception {
        FlightHost host = FlightHost.shared();
        level = host.level();
        player = host.player();
    }

    /** A builder placed in a fresh spot, the player beside it, a blank profile item put in. */
    private static NavigationProfileBuilderBlockEntity builder() {
        BlockPos pos = new BlockPos(30000 + 16 * plots++, 4, 30000);
        Block block = BuiltInRegistries.BLOCK.get(
                ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID, "navigation_profile_builder"));
        level.setBlock(pos, block.defaultBlockState(), 3);
        player.setPos(Vec3.atCenterOf(pos.offset(2, 0, 0)));
        use(pos, new ItemStack(PlatformHooks.NAVIGATION_PROFILE_ITEM));
        return (NavigationProfileBuilderBlockEntity) level.getBlockEntity(pos);
    }

    private static void use(BlockPos pos, ItemStack stack) {
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** The editor the player opens with an empty hand. */
    private static NavigationProfileBuilderMenu open(NavigationProfileBuilderBlockEntity builder) {
        use(builder.getBlockPos(), ItemStack.EMPTY);
        return assertInstanceOf(NavigationProfileBuilderMenu.class, player.containerMenu);
    }

    private static <T> T wire(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        codec.encode(buffer, payload);
        return codec.decode(buffer);
    }

    private static PathEntry path(double x, double y, double z, FlightPreset preset, AttitudeControl attitude,
            Optional<VariableReference> yReference) {
        return new PathEntry(new Waypoint(x, y, z), new FixedAngle(5.0), new FixedAngle(0.0),
                VelocityDirection.INSTANCE,
                12, 8, Optional.empty(), yReference, Optional.empty(), preset, Optional.of("leg"), attitude);
    }

    private static CompoundTag route(List<PathEntry> paths, List<AfnChannel> channels) {
        return NavigationProfileCodec.encode(new NavigationProfileDefinition(
                NavigationProfileDefinition.WAYPOINT_ROUTE_V2,
                UUID.randomUUID(), 0L, null, null,
                new WaypointRoute(paths, OVERWORLD, EndBehavior.HOVER, false,
                        Optional.of(new NavigationProfileDefinition.HoverAttitude(0.0, 0.0, 90.0)), channels)));
    }

    private static CompoundTag presetRoute() {
        return route(List.of(
                path(100, 80, 0, new SmoothDirectFlightPreset(Optional.of(120.0)),
                        AttitudeControl.FOLLOW_FLIGHT_TERMINAL,
                        Optional.empty()),
                path(200, 90, 50, new OrbitFlightPreset(30.0, OrbitDirection.COUNTERCLOCKWISE, 0, 1, 0),
                        AttitudeControl.CUSTOM, Optional.empty())), List.of());
    }

    /** The server's steps for a SetNavigationProfileBuilderConfigPayload on the open editor. */
    private static ApplyResult apply(NavigationProfileBuilderMenu menu, long expectedRevision, CompoundTag draft) {
        SetNavigationProfileBuilderConfigPayload payload = wire(SetNavigationProfileBuilderConfigPayload.STREAM_CODEC,
                new SetNavigationProfileBuilderConfigPayload(menu.containerId, expectedRevision, draft));
        assertTrue(menu.stillValid(player));
        return menu.getServerBlockEntity().applyEditorDraft(payload.expectedConfigRevision(), payload.draft());
    }

    /** The server's steps for a CaptureNavigationProfileBuilderAfnChannelPayload, with the reply the client reads. */
    private static SyncNavigationProfileBuilderAfnChannelPayload capture(NavigationProfileBuilderMenu menu,
            long probeRevision, int replaceIndex, String name, boolean delete) {
        NavigationProfileBuilderBlockEntity builder = menu.getServerBlockEntity();
        CaptureNavigationProfileBuilderAfnChannelPayload payload = wire(
                CaptureNavigationProfileBuilderAfnChannelPayload.STREAM_CODEC,
                new CaptureNavigationProfileBuilderAfnChannelPayload(menu.containerId,
                        builder.getEditorSnapshot().configRevision(), probeRevision, replaceIndex, name, delete));
        SaveResult result = builder.saveAfnChannel(payload.expectedConfigRevision(), payload.expectedProbeRevision(),
                payload.replaceIndex(), payload.channelName(), payload.delete());
        return wire(SyncNavigationProfileBuilderAfnChannelPayload.STREAM_CODEC,
                new SyncNavigationProfileBuilderAfnChannelPayload(menu.containerId,
                        builder.getEditorSnapshot().configRevision(), payload.replaceIndex(), result.captured(),
                        result.channel(), result.reason()));
    }

    private static Item item(String path) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID, path));
    }

    @Test
    void buildsAWaypointRouteWithPresetsAndWritesItToTheProfileInTheSlot() {
        NavigationProfileBuilderBlockEntity builder = builder();
        NavigationProfileBuilderMenu menu = open(builder);
        assertEquals(ConfigurationState.UNCONFIGURED, builder.getEditorSnapshot().state());

        CompoundTag draft = presetRoute();
        ApplyResult result = apply(menu, builder.getEditorSnapshot().configRevision(), draft);
        assertEquals(ApplyResult.Status.APPLIED, result.status(), result.reason());
        assertEquals(ConfigurationState.CONFIGURED, result.snapshot().state());

        NavigationProfileSlotSnapshot slot = builder.getProfileSlotSnapshot();
        assertTrue(slot.hasValidDefinition());
        NavigationProfileDefinition written = slot.definition().orElseThrow();
        assertEquals(NavigationProfileCodec.decode(draft).definition().orElseThrow().waypointRoute(),
                written.waypointRoute());
        assertEquals(1L, written.definitionRevision(), "a new document starts at revision 1");

        // Taken out, the item carries the profile for a terminal.
        player.setShiftKeyDown(true);
        use(builder.getBlockPos(), ItemStack.EMPTY);
        player.setShiftKeyDown(false);
        assertFalse(builder.hasNavigationProfile());
        ItemStack taken = level.getEntitiesOfClass(ItemEntity.class, new AABB(builder.getBlockPos())).getFirst()
                .getItem();
        CompoundTag stored = taken.get(DataComponents.CUSTOM_DATA).copyTag()
                .getCompound(NavigationProfileHolderBlockEntity.PROFILE_DATA_KEY);
        assertEquals(written, NavigationProfileCodec.decode(stored).definition().orElseThrow());
    }

    @Test
    void answersASnapshotRequestWithItsState() {
        NavigationProfileBuilderBlockEntity builder = builder();
        NavigationProfileBuilderMenu menu = open(builder);
        apply(menu, builder.getEditorSnapshot().configRevision(), presetRoute());

        RequestNavigationProfileBuilderSnapshotPayload request = wire(
                RequestNavigationProfileBuilderSnapshotPayload.STREAM_CODEC,
                new RequestNavigationProfileBuilderSnapshotPayload(menu.containerId));
        assertEquals(menu.containerId, request.containerId());
        NavigationProfileBuilderBlockEntity.EditorSnapshot snapshot = menu.getServerBlockEntity().getEditorSnapshot();
        SyncNavigationProfileBuilderSnapshotPayload reply = wire(
                SyncNavigationProfileBuilderSnapshotPayload.STREAM_CODEC,
                new SyncNavigationProfileBuilderSnapshotPayload(menu.containerId,
                        SyncNavigationProfileBuilderSnapshotPayload.Status.READY, snapshot.configRevision(),
                        snapshot.draft(), snapshot.fcMapSource()));
        assertEquals(snapshot.configRevision(), reply.configRevision());
        assertEquals(builder.getProfileSlotSnapshot().definition(),
                NavigationProfileCodec.decode(reply.draft()).definition());
        // Without Create: Fire Control no map source can be read.
        assertFalse(reply.fcMapSource().available());
        assertEquals("fcmap_mod_absent", reply.fcMapSource().reason());

        // A profile item whose data is refused shows as INVALID, its tag kept for the editor to mend.
        NavigationProfileBuilderBlockEntity other = builder();
        CompoundTag broken = presetRoute();
        broken.putString("schemaVersion", "two");
        CompoundTag data = new CompoundTag();
        data.put(NavigationProfileHolderBlockEntity.PROFILE_DATA_KEY, broken);
        ItemStack item = new ItemStack(PlatformHooks.NAVIGATION_PROFILE_ITEM);
        item.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        use(other.getBlockPos(), item);
        assertEquals(ConfigurationState.INVALID, other.getEditorSnapshot().state());
        assertEquals(broken, other.getEditorSnapshot().draft());
    }

    @Test
    void refusesStaleMalformedAndUnrunnableDraftsAndNeedsAProfileItem() {
        NavigationProfileBuilderBlockEntity builder = builder();
        NavigationProfileBuilderMenu menu = open(builder);
        long revision = builder.getEditorSnapshot().configRevision();

        CompoundTag throttle = presetRoute();
        throttle.getCompound("route").getList("paths", 10).getCompound(0).putInt("linearVelocityThrottle", 16);
        ApplyResult outOfRange = apply(menu, revision, throttle);
        assertEquals(ApplyResult.Status.INVALID, outOfRange.status());
        assertEquals("out_of_range:linearVelocityThrottle@paths[0]", outOfRange.reason());

        CompoundTag unknownChannel = route(List.of(path(0, 64, 0,
                NavigationProfileDefinition.DirectFlightPreset.INSTANCE,
                AttitudeControl.CUSTOM, Optional.of(new AfnVariableReference("altitude")))), List.of());
        assertEquals("unknown_afn_channel:yReference@paths[0]", apply(menu, revision, unknownChannel).reason());

        // It decodes, but a route in the direct fly-to schema is nothing the terminal can run.
        CompoundTag wrongSchema = presetRoute();
        wrongSchema.putInt("schemaVersion", NavigationProfileDefinition.DIRECT_FLY_TO_V1);
        assertEquals("unsupported_profile", apply(menu, revision, wrongSchema).reason());
        assertEquals(ConfigurationState.UNCONFIGURED, builder.getEditorSnapshot().state(), "nothing was written");

        assertEquals(ApplyResult.Status.APPLIED, apply(menu, revision, presetRoute()).status());
        assertEquals(ApplyResult.Status.STALE, apply(menu, revision, presetRoute()).status());

        player.setShiftKeyDown(true);
        use(builder.getBlockPos(), ItemStack.EMPTY);
        player.setShiftKeyDown(false);
        assertEquals(ConfigurationState.EMPTY, builder.getEditorSnapshot().state());
        assertEquals(ApplyResult.Status.NOT_READY,
                apply(menu, builder.getEditorSnapshot().configRevision(), presetRoute()).status());
    }

    @Test
    void keepsTheDocumentAndCountsItsRevisionOnlyWhenTheContentChanges() {
        NavigationProfileBuilderBlockEntity builder = builder();
        NavigationProfileBuilderMenu menu = open(builder);
        apply(menu, builder.getEditorSnapshot().configRevision(), presetRoute());
        NavigationProfileDefinition first = builder.getProfileSlotSnapshot().definition().orElseThrow();
        long configRevision = builder.getEditorSnapshot().configRevision();

        // The same content again (under another id the client made up) changes nothing.
        assertEquals(ApplyResult.Status.APPLIED, apply(menu, configRevision, presetRoute()).status());
        assertEquals(first, builder.getProfileSlotSnapshot().definition().orElseThrow());
        assertEquals(configRevision, builder.getEditorSnapshot().configRevision());

        CompoundTag moved = presetRoute();
        moved.getCompound("route").getList("paths", 10).getCompound(1).putDouble("x", 250.0);
        apply(menu, configRevision, moved);
        NavigationProfileDefinition second = builder.getProfileSlotSnapshot().definition().orElseThrow();
        assertEquals(first.documentId(), second.documentId());
        assertEquals(2L, second.definitionRevision());
        assertEquals(configRevision + 1, builder.getEditorSnapshot().configRevision());
    }

    @Test
    void capturesAfnChannelsFromTheProbeAndKeepsTheOnesWaypointsRead() {
        NavigationProfileBuilderBlockEntity builder = builder();
        NavigationProfileBuilderMenu menu = open(builder);
        SyncNavigationProfileBuilderAfnChannelPayload noRoute = capture(menu, menu.probeRevision(), -1, "alt", false);
        assertFalse(noRoute.captured());
        assertEquals("no_route", noRoute.reason());
        apply(menu, builder.getEditorSnapshot().configRevision(), presetRoute());

        // The player sets the probe frequency in the ghost slots; the carried stack stays.
        long before = menu.probeRevision();
        ItemStack carried = new ItemStack(item("smart_vector_thruster_nozzle"), 5);
        menu.setCarried(carried);
        menu.clicked(0, 0, ClickType.PICKUP, player);
        assertEquals(5, menu.getCarried().getCount());
        assertEquals(1, builder.getProbeItem(0).getCount());
        assertEquals("stale_probe", capture(menu, before, -1, "alt", false).reason());

        SyncNavigationProfileBuilderAfnChannelPayload added = capture(menu, menu.probeRevision(), -1, " alt ", false);
        assertTrue(added.captured(), added.reason());
        assertEquals(new AfnChannel("alt", AfnValueKind.SCALAR,
                AfnFrequencyAddress.fromStacks(carried, ItemStack.EMPTY)), added.channel());
        assertEquals(builder.getEditorSnapshot().configRevision(), added.configRevision());
        assertEquals(List.of(added.channel()),
                builder.getProfileSlotSnapshot().definition().orElseThrow().waypointRoute().afnChannels());
        assertEquals("duplicate_name", capture(menu, menu.probeRevision(), -1, "alt", false).reason());
        assertEquals("invalid_index", capture(menu, menu.probeRevision(), 3, "other", false).reason());

        // Once a waypoint reads the channel, it can be recaptured but neither renamed nor deleted.
        CompoundTag reading = route(List.of(path(0, 64, 0, NavigationProfileDefinition.DirectFlightPreset.INSTANCE,
                AttitudeControl.CUSTOM, Optional.of(new AfnVariableReference("alt")))), List.of(added.channel()));
        apply(menu, builder.getEditorSnapshot().configRevision(), reading);
        assertEquals("channel_referenced", capture(menu, menu.probeRevision(), 0, "height", false).reason());
        assertEquals("channel_referenced", capture(menu, menu.probeRevision(), 0, "", true).reason());
        menu.clicked(1, 0, ClickType.PICKUP, player);
        SyncNavigationProfileBuilderAfnChannelPayload recaptured = capture(menu, menu.probeRevision(), 0, "alt", false);
        assertTrue(recaptured.captured(), recaptured.reason());
        assertTrue(recaptured.channel().frequency().second().hasStackSnapshot());

        apply(menu, builder.getEditorSnapshot().configRevision(), route(List.of(path(0, 64, 0,
                NavigationProfileDefinition.DirectFlightPreset.INSTANCE, AttitudeControl.CUSTOM, Optional.empty())),
                List.of(recaptured.channel())));
        SyncNavigationProfileBuilderAfnChannelPayload deleted = capture(menu, menu.probeRevision(), 0, "", true);
        assertTrue(deleted.captured(), deleted.reason());
        assertNull(deleted.channel());
        assertTrue(builder.getProfileSlotSnapshot().definition().orElseThrow().waypointRoute().afnChannels().isEmpty());

        SaveResult stale = builder.saveAfnChannel(deleted.configRevision() - 1, menu.probeRevision(), -1, "alt", false);
        assertEquals("stale_config", stale.reason());
    }
}
