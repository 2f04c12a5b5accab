/*
 * Edits a navigation profile draft held by the builder block, as either a direct fly-to or a
 * waypoint route, and sends it back for the builder to store. The first init asks the server for a
 * snapshot. accept and load then decode the draft into plain fields: the text map, the WaypointRow
 * list and the channel list. init rebuilds every widget from those fields, and each edit writes
 * straight back into them, so the draft survives every rebuild. draft() turns the fields into a
 * definition that Apply encodes and sends with the last known revision. Channel captures are sent
 * to the server, and acceptChannel takes the answer into the channel list.
 */
package ace.flight.neoforge.client;

import ace.flight.block.NavigationProfileBuilderBlockEntity.FcMapSource;
import ace.flight.block.NavigationProfileBuilderBlockEntity;
import ace.flight.block.NavigationProfileBuilderMenu;
import ace.flight.navigation.NavigationProfileCodec;
import ace.flight.navigation.NavigationProfileDefinition.AfnChannel;
import ace.flight.navigation.NavigationProfileDefinition.AfnVariableReference;
import ace.flight.navigation.NavigationProfileDefinition.AttitudeControl;
import ace.flight.navigation.NavigationProfileDefinition.AxisSetting;
import ace.flight.navigation.NavigationProfileDefinition.DirectFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.DirectFlyTo;
import ace.flight.navigation.NavigationProfileDefinition.EndBehavior;
import ace.flight.navigation.NavigationProfileDefinition.FixedAngle;
import ace.flight.navigation.NavigationProfileDefinition.FixedAngularVelocity;
import ace.flight.navigation.NavigationProfileDefinition.FlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.FollowFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.HoverAttitude;
import ace.flight.navigation.NavigationProfileDefinition.OrbitDirection;
import ace.flight.navigation.NavigationProfileDefinition.OrbitFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.PathEntry;
import ace.flight.navigation.NavigationProfileDefinition.SelfStaticVariableReference;
import ace.flight.navigation.NavigationProfileDefinition.SmoothDirectFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.Target;
import ace.flight.navigation.NavigationProfileDefinition.VariableReference;
import ace.flight.navigation.NavigationProfileDefinition.VelocityDirection;
import ace.flight.navigation.NavigationProfileDefinition.Waypoint;
import ace.flight.navigation.NavigationProfileDefinition.WaypointRoute;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.network.CaptureNavigationProfileBuilderAfnChannelPayload;
import ace.flight.network.RequestNavigationProfileBuilderSnapshotPayload;
import ace.flight.network.SetNavigationProfileBuilderConfigPayload;
import ace.flight.network.SyncNavigationProfileBuilderAfnChannelPayload;
import ace.flight.network.SyncNavigationProfileBuilderSnapshotPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * The profile builder's editor: a fly-to or a route draft of the held profile, the route's waypoints with their flight
 * presets and its end behaviour, and its AFN channels captured from the menu's probe slots. A waypoint's details page
 * edits the rest of its path: who steers the attitude, each attitude axis, the throttles, where each coordinate comes
 * from and the label. Apply writes the draft against the revision the editor was given, and is off while a field
 * holds what the builder refuses (that field red); the builder closes the editor once it is written.
 */
public class NavigationProfileBuilderScreen extends AdaptiveContainerScreen<NavigationProfileBuilderMenu> {
    /**
     * Prefix of every translation key on this screen; each label and button is KEY plus a suffix.
     */
    private static final String KEY = "screen.create_flight_control.navigation_profile_builder.";
    /**
     * Listed in the order of WaypointRow.preset: 0 direct, 1 smooth direct, 2 clockwise orbit, 3
     * counterclockwise orbit, 4 follow. The switches in WaypointRow's constructor and in path()
     * rely on this order.
     */
    private static final String[] PRESETS = {"direct", "smooth_direct", "orbit.clockwise", "orbit.counterclockwise",
            "follow"};
    /**
     * Rows shown per page of the waypoint or channel list. Rows sit 20 pixels apart from y 170, so
     * the fourth row is at 230, just above the page buttons at 252.
     */
    private static final int ROWS = 4;
    private static final String[] AXES = {"pitch", "roll", "yaw"};
    /**
     * Listed in the order of WaypointRow.axis and path(): 0 is a fixed angle, 1 a fixed angular
     * velocity, 2 the velocity direction, which takes no number.
     */
    private static final String[] AXIS_KINDS = {"fixed_angle", "fixed_angular_velocity", "velocity_direction"};
    /**
     * Accepts any text that parseDecimal turns into a number, since a null result means refused.
     */
    private static final Predicate<String> DECIMAL = text -> parseDecimal(text) != null;
    /**
     * Zero passes, so "0" is accepted and "-1" is refused.
     */
    private static final Predicate<String> NON_NEGATIVE = text -> parseDecimal(text) instanceof Double value
            && value >= 0.0;
    /**
     * A whole number from 0 to 15 inclusive: "15" passes and "16" fails.
     */
    private static final Predicate<String> THROTTLE = text -> parseWhole(text) instanceof Integer value && value >= 0
            && value <= 15;

    private final RowPages pages = new RowPages(ROWS);
    /**
     * init runs again on every rebuild, so this flag keeps the snapshot request to a single send.
     */
    private boolean requested;
    /**
     * False until the first snapshot arrives; every widget is built inactive until then, and
     * apply() checks it again.
     */
    private boolean loaded;
    @Nullable
    private SyncNavigationProfileBuilderSnapshotPayload.Status status;
    private FcMapSource fcMapSource = new FcMapSource(false, "");
    private String afnResult = "";
    /**
     * Config revision from the last snapshot or stored channel; both Apply and channel captures
     * send it.
     */
    private long revision;
    /**
     * A fresh random id until a loaded draft supplies its own.
     */
    private UUID documentId = UUID.randomUUID();
    private long definitionRevision;
    private ResourceLocation dimension;
    /**
     * Flipping this keeps the other kind's text in the map, so switching back restores what was
     * typed.
     */
    private boolean route;
    private boolean showChannels;
    /** The typed text of the draft's fields, by field name; it outlives the widgets. */
    private final Map<String, String> text = new HashMap<>();
    private boolean attitudeHold;
    private EndBehavior endBehavior = EndBehavior.HOVER;
    private boolean flyThroughFinalWaypoint;
    private final List<WaypointRow> waypoints = new ArrayList<>();
    /** The waypoint whose details page shows in place of the list, or null. */
    @Nullable
    private WaypointRow details;
    /**
     * Always an immutable copy set through setChannels, which keeps channelNames in step with it.
     */
    private List<AfnChannel> channels = List.of();
    /**
     * Names typed in the channel rows, one per channel plus a trailing "" for the new-channel row,
     * indexed like the rows.
     */
    private final List<String> channelNames = new ArrayList<>();
    @Nullable
    private Button applyButton;

    /** A waypoint as the draft holds it, with the typed text of its numbers and its label. */
    private static final class WaypointRow {
        /**
         * The loaded path, kept so that path() can reuse an orbit's plane normal.
         */
        private final PathEntry entry;
        private int preset;
        /** x, y, z, the preset's value, pitch, roll, yaw, the linear and angular throttles, the label. */
        private final String[] text;
        private AttitudeControl attitude;
        /** Per attitude axis, its index in AXIS_KINDS. */
        private final int[] axis = new int[3];
        /** Per coordinate, where it comes from; null is the authored value alone. */
        private final VariableReference[] reference;

        /**
         * For example, a clockwise orbit of radius 12.0 gives preset 2 and text[3] "12.0". Axis
         * entries start at 0, the fixed angle, because a new int array is zeroed.
         */
        private WaypointRow(PathEntry entry) {
            this.entry = entry;
            FlightPreset flightPreset = entry.flightPreset();
            // These pattern switches have no default, so they compile only while their cases cover
            // every FlightPreset.
            preset = switch (flightPreset) {
                case DirectFlightPreset direct -> 0;
                case SmoothDirectFlightPreset smooth -> 1;
                case OrbitFlightPreset orbit -> orbit.direction() == OrbitDirection.CLOCKWISE ? 2 : 3;
                case FollowFlightPreset follow -> 4;
            };
            String value = switch (flightPreset) {
                // A smooth direct preset without an altitude gives "", which presetRule accepts as
                // no altitude.
                case SmoothDirectFlightPreset smooth -> smooth.cruiseAltitude().map(String::valueOf).orElse("");
                case OrbitFlightPreset orbit -> String.valueOf(orbit.radius());
                default -> "";
            };
            Waypoint at = entry.waypoint();
            AxisSetting[] settings = {entry.pitch(), entry.roll(), entry.yaw()};
            String[] angles = new String[3];
            for (int i = 0; i < 3; i++) {
                switch (settings[i]) {
                    case FixedAngle fixed -> angles[i] = String.valueOf(fixed.degrees());
                    case FixedAngularVelocity rate -> {
                        axis[i] = 1;
                        angles[i] = String.valueOf(rate.radiansPerSecond());
                    }
                    case VelocityDirection direction -> {
                        axis[i] = 2;
                        // A velocity direction has no number; "0.0" is stored so that switching
                        // the axis to a numeric kind starts from a valid value.
                        angles[i] = "0.0";
                    }
                }
            }
            // Index order is x, y, z 0 to 2, preset value 3, pitch, roll and yaw 4 to 6, throttles
            // 7 and 8, label 9. The widgets and path() use these fixed indices.
            text = new String[] {String.valueOf(at.x()), String.valueOf(at.y()), String.valueOf(at.z()), value,
                    angles[0], angles[1], angles[2], String.valueOf(entry.linearVelocityThrottle()),
                    String.valueOf(entry.angularVelocityThrottle()), entry.label().orElse("")};
            attitude = entry.attitudeControl();
            // An absent reference becomes null, which every other part reads as the authored
            // value.
            reference = new VariableReference[] {entry.xReference().orElse(null), entry.yReference().orElse(null),
                    entry.zReference().orElse(null)};
        }

        /** What the builder takes as the preset's value: an orbit's radius above 0, smooth direct's altitude or "". */
        private Predicate<String> presetRule() {
            // For example, an orbit refuses "0" and accepts "5". Direct and follow accept
            // anything, because path() never uses their value.
            return preset == 1 ? text -> text.isEmpty() || DECIMAL.test(text)
                    : preset == 2 || preset == 3 ? text -> parseDecimal(text) instanceof Double radius && radius > 0.0
                    : text -> true;
        }
    }

    public NavigationProfileBuilderScreen(NavigationProfileBuilderMenu menu, Inventory inventory, Component title) {
        // The widget offsets in init are relative to leftPos and topPos inside this panel.
        super(menu, inventory, title);
        this.imageWidth = 352;
        this.imageHeight = 274;
    }

    /** The snapshot handler FlightClientNeoForge installs. */
    static void onSnapshot(SyncNavigationProfileBuilderSnapshotPayload payload, IPayloadContext context) {
        // The payload's container id is passed along with the screen class.
        whenShown(context, NavigationProfileBuilderScreen.class, payload.containerId(),
                screen -> screen.accept(payload));
    }

    /** The AFN channel handler FlightClientNeoForge installs. */
    static void onAfnChannel(SyncNavigationProfileBuilderAfnChannelPayload payload, IPayloadContext context) {
        whenShown(context, NavigationProfileBuilderScreen.class, payload.containerId(),
                screen -> screen.acceptChannel(payload));
    }

    private void accept(SyncNavigationProfileBuilderSnapshotPayload payload) {
        // APPLIED closes the editor without loading anything, since the draft has been written.
        if (payload.status() == SyncNavigationProfileBuilderSnapshotPayload.Status.APPLIED) {
            onClose();
            return;
        }
        status = payload.status();
        revision = payload.configRevision();
        fcMapSource = payload.fcMapSource();
        // A refused draft stays to be mended; any other answer binds the editor to the held profile.
        if (!loaded || status != SyncNavigationProfileBuilderSnapshotPayload.Status.INVALID) {
            load(payload.draft());
        }
        loaded = true;
        // Status, revision and source text all change here, so the widgets and labels are rebuilt.
        relayout();
    }

    /** A stored or deleted channel is taken into the draft, at the revision it was stored under. */
    private void acceptChannel(SyncNavigationProfileBuilderAfnChannelPayload payload) {
        afnResult = payload.reason();
        // The reason is shown for every answer; the list and revision change only when the channel
        // was captured.
        if (payload.captured()) {
            revision = payload.configRevision();
            List<AfnChannel> next = new ArrayList<>(channels);
            // A null channel deletes at replaceIndex, a negative index appends, and any other
            // index replaces. A new channel sent with -1 therefore lands at the end.
            if (payload.channel() == null) {
                next.remove(payload.replaceIndex());
            } else if (payload.replaceIndex() < 0) {
                next.add(payload.channel());
            } else {
                next.set(payload.replaceIndex(), payload.channel());
            }
            // setChannels also rebuilds channelNames, so a name typed on another row but not yet
            // sent is reset to its stored value.
            setChannels(next);
        }
        relayout();
    }

    private void load(CompoundTag draft) {
        // A draft that decodes to no definition loads defaults: a new document id, revision 0, the
        // fly-to kind, zero text and the player's own dimension.
        NavigationProfileDefinition definition = NavigationProfileCodec.decode(draft).definition().orElse(null);
        documentId = definition == null ? UUID.randomUUID() : definition.documentId();
        definitionRevision = definition == null ? 0L : definition.definitionRevision();
        route = definition != null && definition.isWaypointRoute();
        Target target = definition == null || definition.target() == null ? null : definition.target();
        // Without a target the fly-to settings come from DirectFlyTo.DEFAULT.
        DirectFlyTo direct = target == null ? DirectFlyTo.DEFAULT : definition.directFlyTo();
        // The dimension is taken from the target first, then from the route, then from the
        // player's current level.
        dimension = target != null ? target.dimension()
                : route ? definition.waypointRoute().dimension() : minecraft.player.level().dimension().location();
        // Cleared first, so no key from an earlier draft survives a reload.
        text.clear();
        putAll(new String[] {"target_x", "target_y", "target_z"}, target == null ? new double[3]
                : new double[] {target.x(), target.y(), target.z()});
        text.put("horizontal_tolerance", String.valueOf(direct.horizontalTolerance()));
        text.put("vertical_tolerance", String.valueOf(direct.verticalTolerance()));
        text.put("dwell_ticks", String.valueOf(direct.dwellTicks()));
        attitudeHold = direct.requestAttitudeHold();
        WaypointRoute held = route ? definition.waypointRoute() : null;
        // A route without a hover attitude, or no route at all, shows zeros.
        HoverAttitude hover = held == null ? new HoverAttitude(0.0, 0.0, 0.0)
                : held.hoverAttitude().orElse(new HoverAttitude(0.0, 0.0, 0.0));
        putAll(new String[] {"hover_pitch", "hover_roll", "hover_yaw"},
                new double[] {hover.pitchDegrees(), hover.rollDegrees(), hover.yawDegrees()});
        text.put("profile_name", held == null ? "" : held.profileName());
        endBehavior = held == null ? EndBehavior.HOVER : held.endBehavior();
        flyThroughFinalWaypoint = held != null && held.flyThroughFinalWaypoint();
        waypoints.clear();
        // The rows are replaced, so an open details page would point at a discarded row.
        details = null;
        if (held != null) {
            held.paths().forEach(path -> waypoints.add(new WaypointRow(path)));
        }
        setChannels(held == null ? List.of() : held.afnChannels());
    }

    private void putAll(String[] names, double[] values) {
        // names and values must be the same length; String.valueOf turns 0 into "0.0".
        for (int i = 0; i < names.length; i++) {
            text.put(names[i], String.valueOf(values[i]));
        }
    }

    private void setChannels(List<AfnChannel> next) {
        channels = List.copyOf(next);
        channelNames.clear();
        channels.forEach(channel -> channelNames.add(channel.name()));
        // The trailing "" holds the name typed into the new-channel row.
        channelNames.add("");
    }

    @Override
    protected void init() {
        // The whole widget set is built from the screen's fields, so every handler changes a field
        // and then calls relayout.
        super.init();
        // This button only flips route; the other kind's fields keep their text.
        addRenderableWidget(button(8, 42, 78, Component.translatable(KEY + (route ? "kind.route"
                : "kind.fly_to")), () -> {
            route = !route;
            relayout();
        }));
        if (route) {
            addRenderableWidget(button(90, 42, 78, Component.translatable(KEY + (showChannels ? "section.afn_channels"
                    : "section.waypoints")), () -> {
                showChannels = !showChannels;
                relayout();
            }));
            addRouteWidgets();
        } else {
            // Target fields stand 40 pixels apart at x 222, 262 and 302, with the tolerances and
            // dwell on the row below.
            addField("target_x", 222, 20, 38, DECIMAL);
            addField("target_y", 262, 20, 38, DECIMAL);
            addField("target_z", 302, 20, 38, DECIMAL);
            addField("horizontal_tolerance", 222, 40, 38, NON_NEGATIVE);
            addField("vertical_tolerance", 262, 40, 38, NON_NEGATIVE);
            // Dwell must be a whole number of ticks, 0 or more.
            addField("dwell_ticks", 302, 40, 38, text -> parseWhole(text) instanceof Integer ticks && ticks >= 0);
            addRenderableWidget(button(184, 60, 156, onOff(KEY + "attitude_hold", attitudeHold), () -> {
                attitudeHold = !attitudeHold;
                relayout();
            }));
        }
        // The apply button is kept so that refreshApply can switch it on and off.
        applyButton = applyAndCancel(224, 248, this::apply);
        // The number boxes built above already ran refreshApply while their values were set,
        // before this button existed, so it is checked again here.
        refreshApply();
        // Sent once per screen; the answer arrives in onSnapshot.
        if (!requested) {
            requested = true;
            PacketDistributor.sendToServer(new RequestNavigationProfileBuilderSnapshotPayload(menu.containerId));
        }
    }

    private void addRouteWidgets() {
        addField("profile_name", 222, 20, 118, null);
        addRenderableWidget(button(184, 40, 76, Component.translatable(KEY + "end." + lower(endBehavior)), () -> {
            // Steps through EndBehavior in declaration order and wraps from the last back to the
            // first.
            endBehavior = EndBehavior.values()[(endBehavior.ordinal() + 1) % EndBehavior.values().length];
            relayout();
        }));
        addRenderableWidget(button(264, 40, 76, onOff(KEY + "fly_through", flyThroughFinalWaypoint), () -> {
            flyThroughFinalWaypoint = !flyThroughFinalWaypoint;
            relayout();
        }));
        // draft() reads the hover fields only for HOVER, so they are shown only then.
        if (endBehavior == EndBehavior.HOVER) {
            addField("hover_pitch", 222, 62, 38, DECIMAL);
            addField("hover_roll", 262, 62, 38, DECIMAL);
            addField("hover_yaw", 302, 62, 38, DECIMAL);
        }
        // The channel view wins over an open details page; leaving the channel view brings that
        // page back.
        if (!showChannels && details != null) {
            addDetails(details);
            return;
        }
        // The list's last row adds a waypoint or captures a new channel.
        int rows = (showChannels ? channels.size() : waypoints.size()) + 1;
        pages.buttons(rows, leftPos + 8, topPos + 252, this::relayout).forEach(this::addRenderableWidget);
        int first = pages.first(rows);
        for (int index = first; index < pages.end(rows); index++) {
            // Page positions 0 to 3 map to y 170, 190, 210 and 230.
            int y = 170 + (index - first) * 20;
            if (showChannels) {
                addChannelRow(index, y);
            } else if (index < waypoints.size()) {
                addWaypointRow(waypoints.get(index), y);
            } else {
                addRenderableWidget(button(22, y, 100, Component.translatable(KEY + "waypoint.add"), () -> {
                    // A new waypoint starts at the origin with zero fixed angles, both throttles
                    // at 15, the direct preset and a custom attitude. Its details page opens at
                    // once.
                    waypoints.add(new WaypointRow(new PathEntry(new Waypoint(0.0, 0.0, 0.0), new FixedAngle(0.0),
                            new FixedAngle(0.0), new FixedAngle(0.0), 15, 15, Optional.empty(), Optional.empty(),
                            Optional.empty(), DirectFlightPreset.INSTANCE, Optional.empty(), AttitudeControl.CUSTOM)));
                    details = waypoints.getLast();
                    relayout();
                }));
            }
        }
    }

    private void addWaypointRow(WaypointRow row, int y) {
        String[] axes = {"x", "y", "z"};
        for (int axis = 0; axis < 3; axis++) {
            // A copy of the loop index, because the lambda below needs an effectively final value.
            int index = axis;
            addRenderableWidget(numberBox(22 + axis * 54, y, 50, KEY + "waypoint." + axes[axis], row.text[axis],
                    DECIMAL, value -> row.text[index] = value));
        }
        addRenderableWidget(button(184, y, 76, Component.translatable(KEY + "preset." + PRESETS[row.preset]), () -> {
            // text[3] is kept across presets; the new preset's rule checks it on the next rebuild
            // and in path().
            row.preset = (row.preset + 1) % PRESETS.length;
            relayout();
        }));
        // Smooth direct takes an optional cruise altitude, an orbit its radius.
        if (row.preset == 1 || row.preset == 2 || row.preset == 3) {
            addRenderableWidget(numberBox(264, y, 36, KEY + (row.preset == 1 ? "preset.cruise_altitude"
                    : "preset.radius"), row.text[3], row.presetRule(), value -> row.text[3] = value));
        }
        addRenderableWidget(button(304, y, 20, Component.translatable(KEY + "waypoint.details"), () -> {
            details = row;
            relayout();
        }));
        addRenderableWidget(button(328, y, 16, Component.translatable(KEY + "waypoint.remove"), () -> {
            // The list is shown here, so details never points at the removed row.
            waypoints.remove(row);
            relayout();
        }));
    }

    /**
     * The rest of the waypoint's path in place of the list: who steers the attitude, the label and back to the list;
     * each coordinate's source and value; for a custom attitude each axis's kind and number; the two throttles.
     */
    private void addDetails(WaypointRow row) {
        Component attitude = Component.translatable(KEY + "attitude." + lower(row.attitude));
        addRenderableWidget(button(22, 170, 120, attitude, () -> {
            // Any value other than CUSTOM turns into FOLLOW_FLIGHT_TERMINAL, and
            // FOLLOW_FLIGHT_TERMINAL turns back into CUSTOM.
            row.attitude = row.attitude == AttitudeControl.CUSTOM ? AttitudeControl.FOLLOW_FLIGHT_TERMINAL
                    : AttitudeControl.CUSTOM;
            relayout();
        }));
        // The label is plain text with no rule, so it never blocks Apply; an empty label is stored
        // as none.
        EditBox label = new EditBox(font, leftPos + 184, topPos + 170, 100, 16, Component.translatable(KEY + "label"));
        label.setValue(row.text[9]);
        label.setResponder(value -> row.text[9] = value);
        label.active = loaded;
        addRenderableWidget(label);
        addRenderableWidget(button(288, 170, 56, Component.translatable("gui.back"), () -> {
            details = null;
            relayout();
        }));
        String[] coordinates = {"x", "y", "z"};
        for (int i = 0; i < 3; i++) {
            int index = i;
            // Each coordinate takes a 108 pixel column: its source button, then its number box.
            addRenderableWidget(button(22 + i * 108, 190, 66, referenceLabel(coordinates[i], row.reference[i]), () -> {
                row.reference[index] = nextReference(row.reference[index]);
                relayout();
            }));
            addRenderableWidget(numberBox(90 + i * 108, 190, 36, KEY + "waypoint." + coordinates[i], row.text[i],
                    DECIMAL, value -> row.text[index] = value));
            // The axis widgets show only for a custom attitude, yet path() still parses every axis
            // that is not a velocity direction, so a hidden axis number must still be valid.
            if (row.attitude == AttitudeControl.CUSTOM) {
                addRenderableWidget(button(22 + i * 108, 210, 66,
                        Component.translatable(KEY + AXES[i] + "." + AXIS_KINDS[row.axis[i]]), () -> {
                            row.axis[index] = (row.axis[index] + 1) % AXIS_KINDS.length;
                            relayout();
                        }));
                // Velocity direction takes no number.
                if (row.axis[i] != 2) {
                    addRenderableWidget(numberBox(90 + i * 108, 210, 36, KEY + AXES[i], row.text[4 + i], DECIMAL,
                            value -> row.text[4 + index] = value));
                }
            }
        }
        // The throttle boxes colour any value outside 0 to 15 red, and path() refuses it.
        addRenderableWidget(numberBox(94, 230, 30, KEY + "linear_throttle", row.text[7], THROTTLE,
                value -> row.text[7] = value));
        addRenderableWidget(numberBox(202, 230, 30, KEY + "angular_throttle", row.text[8], THROTTLE,
                value -> row.text[8] = value));
    }

    private static Component referenceLabel(String coordinate, @Nullable VariableReference reference) {
        String key = KEY + coordinate + "_reference.";
        // case null is allowed because this is a pattern switch; a null reference is the authored
        // value.
        return switch (reference) {
            case null -> Component.translatable(key + "authored");
            case SelfStaticVariableReference self -> Component.translatable(key + "self_static");
            case AfnVariableReference afn -> Component.translatable(key + "afn", afn.channelName());
        };
    }

    /** The next source of a coordinate: the authored value, the craft's own plus it, then each captured channel. */
    @Nullable
    private VariableReference nextReference(@Nullable VariableReference reference) {
        // With channels "a" and "b", presses go authored, self static, afn a, afn b, then back to
        // authored. indexOf finds the current reference by equals, and one missing from the list
        // gives -1, so the next is the authored value.
        List<VariableReference> sources = new ArrayList<>();
        sources.add(null);
        sources.add(new SelfStaticVariableReference());
        channels.forEach(channel -> sources.add(new AfnVariableReference(channel.name())));
        return sources.get((sources.indexOf(reference) + 1) % sources.size());
    }

    /** A channel's name, capture and delete; the last row names a new channel captured from the probe. */
    private void addChannelRow(int index, int y) {
        // The row after the last channel is the new-channel row.
        boolean added = index == channels.size();
        EditBox name = new EditBox(font, leftPos + 22, topPos + y, 100, 16,
                Component.translatable(KEY + (added ? "afn_channel.new_name" : "afn_channel.name")));
        name.setMaxLength(NavigationProfileBuilderBlockEntity.MAX_AFN_CHANNEL_NAME_LENGTH);
        name.setValue(channelNames.get(index));
        // A typed name stays only in channelNames until a capture sends it.
        name.setResponder(value -> channelNames.set(index, value));
        addRenderableWidget(name);
        addRenderableWidget(button(126, y, 70, Component.translatable(KEY + "afn_channel.capture"),
                () -> saveChannel(added ? -1 : index, channelNames.get(index), false)));
        if (!added) {
            addRenderableWidget(button(200, y, 60, Component.translatable(KEY + "afn_channel.delete"),
                    () -> saveChannel(index, "", true)));
        }
    }

    private void saveChannel(int replaceIndex, String name, boolean delete) {
        // Sends the editor's revision and the menu's probe revision; the list here changes only
        // when acceptChannel gets the answer.
        PacketDistributor.sendToServer(new CaptureNavigationProfileBuilderAfnChannelPayload(menu.containerId, revision,
                menu.probeRevision(), replaceIndex, name, delete));
    }

    private Button button(int x, int y, int width, Component message, Runnable press) {
        // Positions are relative to the panel and every button is 16 pixels high; it stays
        // inactive until the first snapshot.
        Button button = Button.builder(message, pressed -> press.run())
                .bounds(leftPos + x, topPos + y, width, 16).build();
        button.active = loaded;
        return button;
    }

    /** A field of the draft by name: a number that the rule takes, or text where there is no rule. */
    private void addField(String name, int x, int y, int width, @Nullable Predicate<String> rule) {
        EditBox field = rule != null ? numberBox(x, y, width, KEY + name, text.get(name), rule,
                value -> text.put(name, value))
                : new EditBox(font, leftPos + x, topPos + y, width, 16, Component.translatable(KEY + name));
        // A text field gets no filter and no colour, and it is left out of the Apply check.
        if (rule == null) {
            field.setValue(text.getOrDefault(name, ""));
            field.setResponder(value -> text.put(name, value));
            field.active = loaded;
        }
        addRenderableWidget(field);
    }

    /** A number field, red while the rule refuses its text. */
    private EditBox numberBox(int x, int y, int width, String key, String value, Predicate<String> rule,
            Consumer<String> edited) {
        EditBox field = new EditBox(font, leftPos + x, topPos + y, width, 16, Component.translatable(key));
        // Sixteen characters at most, and the filter admits only what isNumberText accepts.
        field.setMaxLength(16);
        field.setFilter(AdaptiveContainerScreen::isNumberText);
        // Each keystroke stores the text, recolours the field and rechecks Apply.
        field.setResponder(typed -> {
            edited.accept(typed);
            field.setTextColor(rule.test(typed) ? 0xE0E0E0 : 0xFF5555);
            refreshApply();
        });
        // The responder is set first, so setting the value runs it once and a refused loaded value
        // shows red at once.
        field.setValue(value == null ? "" : value);
        field.active = loaded;
        return field;
    }

    private void refreshApply() {
        if (applyButton != null) {
            // This rebuilds the whole draft, so it runs on every keystroke in a number field.
            applyButton.active = loaded && draft() != null;
        }
    }

    /** The draft as a profile, null while a field holds what the builder refuses. */
    @Nullable
    private NavigationProfileDefinition draft() {
        // A fly-to needs all three target numbers, both tolerances at 0 or above, and a whole
        // dwell of 0 or more.
        if (!route) {
            Double x = parseDecimal(text.get("target_x"));
            Double y = parseDecimal(text.get("target_y"));
            Double z = parseDecimal(text.get("target_z"));
            Double horizontal = parseDecimal(text.get("horizontal_tolerance"));
            Double vertical = parseDecimal(text.get("vertical_tolerance"));
            Integer dwell = parseWhole(text.get("dwell_ticks"));
            if (x == null || y == null || z == null || horizontal == null || vertical == null || dwell == null
                    || horizontal < 0.0 || vertical < 0.0 || dwell < 0) {
                return null;
            }
            // A fly-to definition carries no route, so the last argument is null.
            return new NavigationProfileDefinition(NavigationProfileDefinition.DIRECT_FLY_TO_V1, documentId,
                    definitionRevision, new Target(dimension, x, y, z),
                    new DirectFlyTo(horizontal, vertical, dwell, attitudeHold), null);
        }
        List<PathEntry> paths = new ArrayList<>();
        for (WaypointRow row : waypoints) {
            PathEntry path = path(row);
            // One refused waypoint makes the whole draft null, which turns Apply off.
            if (path == null) {
                return null;
            }
            paths.add(path);
        }
        Optional<HoverAttitude> hover = Optional.empty();
        // The hover angles are checked only when the route ends in a hover.
        if (endBehavior == EndBehavior.HOVER) {
            Double pitch = parseDecimal(text.get("hover_pitch"));
            Double roll = parseDecimal(text.get("hover_roll"));
            Double yaw = parseDecimal(text.get("hover_yaw"));
            if (pitch == null || roll == null || yaw == null) {
                return null;
            }
            hover = Optional.of(new HoverAttitude(pitch, roll, yaw));
        }
        // A route carries no target or fly-to settings; the channels are passed exactly as the
        // server last sent them.
        return new NavigationProfileDefinition(NavigationProfileDefinition.WAYPOINT_ROUTE_V2, documentId,
                definitionRevision, null, null,
                new WaypointRoute(paths, dimension, endBehavior, flyThroughFinalWaypoint,
                        hover, channels, text.getOrDefault("profile_name", "")));
    }

    /** The row's path as typed and chosen; an orbit keeps the plane the draft gave it. */
    @Nullable
    private PathEntry path(WaypointRow row) {
        Double x = parseDecimal(row.text[0]);
        Double y = parseDecimal(row.text[1]);
        Double z = parseDecimal(row.text[2]);
        // Parsed for every preset, but only smooth direct and orbit use it, after presetRule has
        // accepted it.
        Double value = parseDecimal(row.text[3]);
        // Both throttles must pass THROTTLE, so parseWhole cannot return null for them below.
        if (x == null || y == null || z == null || !row.presetRule().test(row.text[3]) || !THROTTLE.test(row.text[7])
                || !THROTTLE.test(row.text[8])) {
            return null;
        }
        AxisSetting[] axes = new AxisSetting[3];
        for (int i = 0; i < 3; i++) {
            Double number = parseDecimal(row.text[4 + i]);
            // A velocity direction needs no number, so a null there is allowed.
            if (number == null && row.axis[i] != 2) {
                return null;
            }
            axes[i] = row.axis[i] == 0 ? new FixedAngle(number)
                    : row.axis[i] == 1 ? new FixedAngularVelocity(number) : VelocityDirection.INSTANCE;
        }
        // A coordinate can only read a channel the route holds.
        for (VariableReference reference : row.reference) {
            if (reference instanceof AfnVariableReference afn
                    && channels.stream().noneMatch(channel -> channel.name().equals(afn.channelName()))) {
                return null;
            }
        }
        // A new orbit circles about the vertical.
        double[] normal = row.entry.flightPreset() instanceof OrbitFlightPreset orbit
                ? new double[] {orbit.normalX(), orbit.normalY(), orbit.normalZ()} : new double[] {0.0, 1.0, 0.0};
        FlightPreset preset = switch (row.preset) {
            case 0 -> DirectFlightPreset.INSTANCE;
            // A null value, such as an empty field, gives a smooth direct preset with no cruise
            // altitude.
            case 1 -> new SmoothDirectFlightPreset(Optional.ofNullable(value));
            // presetRule required a radius above 0, so value is not null here.
            case 2, 3 -> new OrbitFlightPreset(value, row.preset == 2 ? OrbitDirection.CLOCKWISE
                    : OrbitDirection.COUNTERCLOCKWISE, normal[0], normal[1], normal[2]);
            default -> new FollowFlightPreset();
        };
        return new PathEntry(new Waypoint(x, y, z), axes[0], axes[1], axes[2], parseWhole(row.text[7]),
                parseWhole(row.text[8]), Optional.ofNullable(row.reference[0]), Optional.ofNullable(row.reference[1]),
                Optional.ofNullable(row.reference[2]), preset,
                row.text[9].isEmpty() ? Optional.empty() : Optional.of(row.text[9]), row.attitude);
    }

    private void apply() {
        NavigationProfileDefinition definition = draft();
        if (!loaded || definition == null) {
            return;
        }
        // Nothing in the editor changes until the server answers: APPLIED closes it, and any other
        // status is shown.
        PacketDistributor.sendToServer(new SetNavigationProfileBuilderConfigPayload(menu.containerId, revision,
                NavigationProfileCodec.encode(definition)));
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        renderPanel(graphics, leftPos, topPos, imageWidth, imageHeight, 0);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Labels are drawn in panel coordinates, matching the offsets the widgets use.
        drawFittedLabel(graphics, title, 8, 6, 336, 0x404040);
        drawFittedLabel(graphics, Component.translatable(KEY + "probe"), 8, 25, 52, 0x404040);
        if (route) {
            label(graphics, "profile_name", 24);
            if (endBehavior == EndBehavior.HOVER) {
                label(graphics, "hover", 66);
            }
            if (!showChannels && details != null) {
                // The waypoint's number, the label's and the throttles' names.
                graphics.drawString(font, Integer.toString(waypoints.indexOf(details) + 1), 8, 174, 0x404040, false);
                drawFittedLabel(graphics, Component.translatable(KEY + "label"), 146, 174, 36, 0x404040);
                drawFittedLabel(graphics, Component.translatable(KEY + "linear_throttle"), 22, 234, 70, 0x404040);
                drawFittedLabel(graphics, Component.translatable(KEY + "angular_throttle"), 130, 234, 70, 0x404040);
            } else {
                // Each row's number: the waypoint's or the channel's.
                int rows = (showChannels ? channels.size() : waypoints.size()) + 1;
                int first = pages.first(rows);
                // When the page ends at the last row, the add-row gets no number. For example,
                // with 6 rows the second page draws only "5" and "6", not "7".
                for (int index = first; index < pages.end(rows) - (pages.end(rows) == rows ? 1 : 0); index++) {
                    graphics.drawString(font, Integer.toString(index + 1), 8, 174 + (index - first) * 20, 0x404040,
                            false);
                }
            }
        } else {
            label(graphics, "target", 24);
            label(graphics, "tolerance", 44);
        }
        // The status line shows the waiting text until the first snapshot arrives.
        Component shown = status == null ? Component.translatable(KEY + "waiting")
                : Component.translatable(KEY + "status." + lower(status));
        drawFittedLabel(graphics, shown, 184, 100, 160, 0x404040);
        if (!afnResult.isEmpty()) {
            drawFittedLabel(graphics, Component.translatable(KEY + "afn_channel.result", afnResult), 184, 110, 160,
                    0x404040);
        }
        // The fcmap line shows the reason only when the source is unavailable.
        drawFittedLabel(graphics, fcMapSource.available() ? Component.translatable(KEY + "fcmap.available")
                : Component.translatable(KEY + "fcmap.unavailable", fcMapSource.reason()), 184, 120, 160, 0x404040);
    }

    private void label(GuiGraphics graphics, String field, int y) {
        drawFittedLabel(graphics, Component.translatable(KEY + field), 184, y, 36, 0x404040);
    }

    private static String lower(Enum<?> value) {
        // Locale.ROOT keeps the key the same whatever the default locale, so a Turkish locale
        // cannot change an "i".
        return value.name().toLowerCase(Locale.ROOT);
    }
}
