/*
 * Checks the navigation profile builder block entity: each test places a builder at its own spot
 * through builder, which also puts in a profile item holding an encoded route or nothing, then
 * drives the builder's screen or calls its editor methods directly. Drafts are CompoundTags
 * encoded from the path and route helpers, sometimes edited as raw tags afterwards to carry values
 * the editor must refuse. Each write names a config revision, and a channel capture also names a
 * probe revision; apply and capture read the current ones just before the call, so only tests that
 * pass an older value see a stale refusal. What was written is read back from the profile slot
 * through written, and the static plots counter keeps every builder at a fresh position.
 */
package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.NavigationProfileBuilderBlockEntity.ApplyResult;
import ace.flight.block.NavigationProfileBuilderBlockEntity.ConfigurationState;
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
import ace.flight.neoforge.client.NavigationProfileBuilderScreen;
import ace.flight.neoforge.client.ScreenTests;
import ace.flight.platform.PlatformHooks;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The profile builder from the start in the stand-in host: placed as its registered block, given a profile item by the
 * host's player, its AFN channels captured in its screen (NavigationScreensTest writes a route there), and the rules of
 * its editor on the builder.
 */
class NavigationProfileBuilderJobsTest {
    /**
     * The dimension every route made here names.
     */
    private static final ResourceLocation OVERWORLD = ResourceLocation.withDefaultNamespace("overworld");
    private static final String BUILDER = "screen.create_flight_control.navigation_profile_builder.";
    private static ServerPlayer player;
    /**
     * Counts builders placed so far; each is put 16 blocks further along x.
     */
    private static int plots;

    @BeforeAll
    static void boot() throws Exception {
        player = FlightHost.shared().player();
    }

    @AfterEach
    void closeTheScreen() {
        Minecraft.getInstance().setScreen(null);
        // Emptying the hand keeps a stack held in one test out of the next one's use.
        ScreenTests.hold(ItemStack.EMPTY);
    }

    /** A builder placed in a fresh spot, the player beside it putting in a profile item holding the profile, if any. */
    private static NavigationProfileBuilderBlockEntity builder(@Nullable CompoundTag profile) {
        // The first builder goes to x 30000, the second to 30016, one chunk apart.
        BlockPos pos = new BlockPos(30000 + 16 * plots++, 4, 30000);
        NavigationProfileBuilderBlockEntity builder = ScreenTests.place(pos, "navigation_profile_builder");
        // Two blocks east of the builder, within reach for use and the screen.
        player.setPos(Vec3.atCenterOf(pos.offset(2, 0, 0)));
        ItemStack item = new ItemStack(PlatformHooks.NAVIGATION_PROFILE_ITEM);
        if (profile != null) {
            CompoundTag data = new CompoundTag();
            // The profile is stored under PROFILE_DATA_KEY in the item's custom data; with no
            // profile the item goes in blank.
            data.put(NavigationProfileHolderBlockEntity.PROFILE_DATA_KEY, profile);
            item.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        }
        // Using the block with the item in hand puts the item into the builder.
        ScreenTests.use(pos, item);
        return builder;
    }

    private static PathEntry path(double x, double y, double z, FlightPreset preset, AttitudeControl attitude,
            Optional<VariableReference> yReference) {
        // Every leg shares the same angles, velocity direction, limits and the label "leg"; only
        // position, preset, attitude and the y reference vary.
        return new PathEntry(new Waypoint(x, y, z), new FixedAngle(5.0), new FixedAngle(0.0),
                VelocityDirection.INSTANCE,
                12, 8, Optional.empty(), yReference, Optional.empty(), preset, Optional.of("leg"), attitude);
    }

    private static CompoundTag route(List<PathEntry> paths, List<AfnChannel> channels) {
        // Each call makes a new random document id, so two calls with the same legs differ only in
        // that id.
        return NavigationProfileCodec.encode(new NavigationProfileDefinition(
                NavigationProfileDefinition.WAYPOINT_ROUTE_V2,
                UUID.randomUUID(), 0L, null, null,
                new WaypointRoute(paths, OVERWORLD, EndBehavior.HOVER, false,
                        Optional.of(new NavigationProfileDefinition.HoverAttitude(0.0, 0.0, 90.0)), channels)));
    }

    private static CompoundTag presetRoute() {
        // Two legs: a smooth direct flight and a counter-clockwise orbit, with no AFN channels.
        return route(List.of(
                path(100, 80, 0, new SmoothDirectFlightPreset(Optional.of(120.0)),
                        AttitudeControl.FOLLOW_FLIGHT_TERMINAL,
                        Optional.empty()),
                path(200, 90, 50, new OrbitFlightPreset(30.0, OrbitDirection.COUNTERCLOCKWISE, 0, 1, 0),
                        AttitudeControl.CUSTOM, Optional.empty())), List.of());
    }

    /** The draft written against the builder's current config revision. */
    private static ApplyResult apply(NavigationProfileBuilderBlockEntity builder, CompoundTag draft) {
        // Always uses the current config revision, so the draft is never refused as stale.
        return builder.applyEditorDraft(builder.getEditorSnapshot().configRevision(), draft);
    }

    /** A channel saved against the current revisions; the builder's reason. */
    private static String capture(NavigationProfileBuilderBlockEntity builder, int replaceIndex, String name,
            boolean delete) {
        // Passes the current config and probe revisions and keeps only the reason string from the
        // result.
        return builder.saveAfnChannel(builder.getEditorSnapshot().configRevision(), builder.getProbeRevision(),
                replaceIndex, name, delete).reason();
    }

    private static NavigationProfileDefinition written(NavigationProfileBuilderBlockEntity builder) {
        // orElseThrow fails the test when the slot holds no decoded profile.
        return builder.getProfileSlotSnapshot().definition().orElseThrow();
    }

    @Test
    void theScreenCapturesTheProbesFrequencyAsAChannelAndDeletesIt() {
        NavigationProfileBuilderBlockEntity builder = builder(presetRoute());
        NavigationProfileBuilderScreen screen = ScreenTests.openStandingOn(builder.getBlockPos(),
                NavigationProfileBuilderScreen.class);
        ScreenTests.click(screen, BUILDER + "section.waypoints");
        // The player sets the probe in its first ghost slot from the hotbar's stack, which stays whole.
        ScreenTests.hold(new ItemStack(Items.STONE, 5));
        // The last nine slots of the menu are the hotbar, so size - 9 is hotbar slot 0, the held
        // stack.
        int hotbar = player.containerMenu.slots.size() - 9;
        // Pick up the stack, click the probe's ghost slot 0, then put the stack back in the
        // hotbar.
        ScreenTests.clickSlot(screen, hotbar);
        ScreenTests.clickSlot(screen, 0);
        ScreenTests.clickSlot(screen, hotbar);
        assertEquals(1, builder.getProbeItem(0).getCount());
        // The ghost slot took a single stone without taking anything out of the held stack of 5.
        assertEquals(5, player.getInventory().getItem(0).getCount());

        // The name is typed with spaces around it; the written channel is named "alt", so they are
        // trimmed.
        ScreenTests.type(screen, BUILDER + "afn_channel.new_name", " alt ");
        ScreenTests.click(screen, BUILDER + "afn_channel.capture");
        // The captured channel is a scalar whose frequency comes from the stone in probe slot 0
        // and an empty second slot.
        assertEquals(List.of(new AfnChannel("alt", AfnValueKind.SCALAR, AfnFrequencyAddress.fromStacks(
                new ItemStack(Items.STONE), ItemStack.EMPTY))), written(builder).waypointRoute().afnChannels());
        ScreenTests.click(screen, BUILDER + "afn_channel.delete");
        assertTrue(written(builder).waypointRoute().afnChannels().isEmpty());
    }

    @Test
    void theSnapshotShowsNoMapSourceAndAProfileWhoseDataIsRefusedAsInvalid() {
        // Without Create: Fire Control no map source can be read.
        assertFalse(builder(null).getEditorSnapshot().fcMapSource().available());
        assertEquals("fcmap_mod_absent", builder(null).getEditorSnapshot().fcMapSource().reason());

        // Its tag is kept for the editor to mend.
        CompoundTag broken = presetRoute();
        // A string where the schema version should be stands makes the profile data fail to
        // decode.
        broken.putString("schemaVersion", "two");
        NavigationProfileBuilderBlockEntity builder = builder(broken);
        assertEquals(ConfigurationState.INVALID, builder.getEditorSnapshot().state());
        // The draft shown to the editor is the broken tag itself, unchanged.
        assertEquals(broken, builder.getEditorSnapshot().draft());
    }

    @Test
    void refusesStaleMalformedAndUnrunnableDraftsAndNeedsAProfileItem() {
        NavigationProfileBuilderBlockEntity builder = builder(null);
        // Taken before any apply, so it is stale once the first draft is written.
        long revision = builder.getEditorSnapshot().configRevision();

        CompoundTag throttle = presetRoute();
        // The 10 passed to getList is the NBT type id for compound tags; 16 is refused as out of
        // range for this field.
        throttle.getCompound("route").getList("paths", 10).getCompound(0).putInt("linearVelocityThrottle", 16);
        ApplyResult outOfRange = apply(builder, throttle);
        assertEquals(ApplyResult.Status.INVALID, outOfRange.status());
        // The reason names the field and the leg index: field@paths[index].
        assertEquals("out_of_range:linearVelocityThrottle@paths[0]", outOfRange.reason());

        // The y reference reads a channel "altitude" while the route declares no channels.
        CompoundTag unknownChannel = route(List.of(path(0, 64, 0,
                NavigationProfileDefinition.DirectFlightPreset.INSTANCE,
                AttitudeControl.CUSTOM, Optional.of(new AfnVariableReference("altitude")))), List.of());
        assertEquals("unknown_afn_channel:yReference@paths[0]", apply(builder, unknownChannel).reason());

        // It decodes, but a route in the direct fly-to schema is nothing the terminal can run.
        CompoundTag wrongSchema = presetRoute();
        // Replaces the schema version with the direct fly-to one while keeping the waypoint route
        // body.
        wrongSchema.putInt("schemaVersion", NavigationProfileDefinition.DIRECT_FLY_TO_V1);
        assertEquals("unsupported_profile", apply(builder, wrongSchema).reason());
        // The refused drafts wrote nothing, so the builder still has no profile.
        assertEquals(ConfigurationState.UNCONFIGURED, builder.getEditorSnapshot().state(), "nothing was written");

        assertEquals(ApplyResult.Status.APPLIED, apply(builder, presetRoute()).status());
        // The successful apply above raised the config revision, so the one read at the start is
        // now stale.
        assertEquals(ApplyResult.Status.STALE, builder.applyEditorDraft(revision, presetRoute()).status());

        // The player takes the profile out.
        Minecraft.getInstance().player.setShiftKeyDown(true);
        ScreenTests.use(builder.getBlockPos(), ItemStack.EMPTY);
        Minecraft.getInstance().player.setShiftKeyDown(false);
        assertEquals(ConfigurationState.EMPTY, builder.getEditorSnapshot().state());
        // With no profile item the builder is not ready for a draft.
        assertEquals(ApplyResult.Status.NOT_READY, apply(builder, presetRoute()).status());
    }

    @Test
    void writesTheRouteWithItsPresetsAndCountsItsRevisionOnlyWhenTheContentChanges() {
        NavigationProfileBuilderBlockEntity builder = builder(null);
        CompoundTag draft = presetRoute();
        apply(builder, draft);
        assertEquals(ConfigurationState.CONFIGURED, builder.getEditorSnapshot().state());
        NavigationProfileDefinition first = written(builder);
        assertEquals(NavigationProfileCodec.decode(draft).definition().orElseThrow().waypointRoute(),
                first.waypointRoute());
        // The draft's document has no revision yet; the first write numbers it 1.
        assertEquals(1L, first.definitionRevision(), "a new document starts at revision 1");
        long configRevision = builder.getEditorSnapshot().configRevision();

        // The same content again (under another id the client made up) changes nothing.
        assertEquals(ApplyResult.Status.APPLIED, apply(builder, presetRoute()).status());
        assertEquals(first, written(builder));
        assertEquals(configRevision, builder.getEditorSnapshot().configRevision());

        CompoundTag moved = presetRoute();
        // Moves the second leg's x from 200 to 250, a real content change.
        moved.getCompound("route").getList("paths", 10).getCompound(1).putDouble("x", 250.0);
        apply(builder, moved);
        NavigationProfileDefinition second = written(builder);
        // The document keeps its first id while the definition revision becomes 2 and the config
        // revision rises by one.
        assertEquals(first.documentId(), second.documentId());
        assertEquals(2L, second.definitionRevision());
        assertEquals(configRevision + 1, builder.getEditorSnapshot().configRevision());
    }

    @Test
    void aCaptureNeedsARouteFreshRevisionsAFreeNameAndAnIndexAndKeepsTheChannelsWaypointsRead() {
        NavigationProfileBuilderBlockEntity builder = builder(null);
        // With no route written there is nothing to hold a channel.
        assertEquals("no_route", capture(builder, -1, "alt", false));
        apply(builder, presetRoute());
        // Read before setProbeItem, which raises the probe revision, so this value is stale
        // afterwards.
        long probe = builder.getProbeRevision();
        builder.setProbeItem(0, new ItemStack(Items.STONE));
        long config = builder.getEditorSnapshot().configRevision();
        assertEquals("stale_probe", builder.saveAfnChannel(config, probe, -1, "alt", false).reason());
        // probe + 1 matches the revision after the one setProbeItem call, so only the config
        // revision is stale here.
        assertEquals("stale_config", builder.saveAfnChannel(config - 1, probe + 1, -1, "alt", false).reason());
        // Index -1 adds a new channel.
        assertEquals("captured", capture(builder, -1, "alt", false));
        // A second new channel may not reuse the name "alt".
        assertEquals("duplicate_name", capture(builder, -1, "alt", false));
        // Index 3 is refused; only index 0 exists.
        assertEquals("invalid_index", capture(builder, 3, "other", false));

        // Once a waypoint reads the channel, it can be recaptured but neither renamed nor deleted.
        apply(builder, route(List.of(path(0, 64, 0, NavigationProfileDefinition.DirectFlightPreset.INSTANCE,
                AttitudeControl.CUSTOM, Optional.of(new AfnVariableReference("alt")))),
                written(builder).waypointRoute().afnChannels()));
        // Renaming index 0 to "height" and deleting it are both refused while a waypoint reads it.
        assertEquals("channel_referenced", capture(builder, 0, "height", false));
        assertEquals("channel_referenced", capture(builder, 0, "", true));
        // A stone in probe slot 1 changes the frequency and raises the probe revision, which
        // capture reads afresh.
        builder.setProbeItem(1, new ItemStack(Items.STONE));
        assertEquals("captured", capture(builder, 0, "alt", false));
        // The second half of the recaptured frequency now holds a stack snapshot, from the stone
        // in probe slot 1.
        assertTrue(written(builder).waypointRoute().afnChannels().getFirst().frequency().second().hasStackSnapshot());
    }
}
