package ace.flight.neoforge.client;

import ace.flight.block.NavigationProfileBuilderBlockEntity;
import ace.flight.block.NavigationProfileBuilderBlockEntity.FcMapSource;
import ace.flight.block.NavigationProfileBuilderMenu;
import ace.flight.navigation.NavigationProfileCodec;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileDefinition.AfnChannel;
import ace.flight.navigation.NavigationProfileDefinition.AttitudeControl;
import ace.flight.navigation.NavigationProfileDefinition.DirectFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.DirectFlyTo;
import ace.flight.navigation.NavigationProfileDefinition.EndBehavior;
import ace.flight.navigation.NavigationProfileDefinition.FixedAngle;
import ace.flight.navigation.NavigationProfileDefinition.FlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.FollowFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.HoverAttitude;
import ace.flight.navigation.NavigationProfileDefinition.OrbitDirection;
import ace.flight.navigation.NavigationProfileDefinition.OrbitFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.PathEntry;
import ace.flight.navigation.NavigationProfileDefinition.SmoothDirectFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.Target;
import ace.flight.navigation.NavigationProfileDefinition.Waypoint;
import ace.flight.navigation.NavigationProfileDefinition.WaypointRoute;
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
 * presets and its end behaviour, and its AFN channels captured from the menu's probe slots. Apply writes the draft
 * against the revision the editor was given; the builder closes the editor once it is written.
 */
public class NavigationProfileBuilderScreen extends AdaptiveContainerScreen<NavigationProfileBuilderMenu> {
    private static final String KEY = "screen.create_flight_control.navigation_profile_builder.";
    private static final String[] PRESETS = {"direct", "smooth_direct", "orbit.clockwise", "orbit.counterclockwise",
            "follow"};
    private static final int ROWS = 4;

    private final RowPages pages = new RowPages(ROWS);
    private boolean requested;
    private boolean loaded;
    @Nullable
    private SyncNavigationProfileBuilderSnapshotPayload.Status status;
    private FcMapSource fcMapSource = new FcMapSource(false, "");
    private String afnResult = "";
    private long revision;
    private UUID documentId = UUID.randomUUID();
    private long definitionRevision;
    private ResourceLocation dimension;
    private boolean route;
    private boolean showChannels;
    /** The typed text of the draft's fields, by field name; it outlives the widgets. */
    private final Map<String, String> text = new HashMap<>();
    private boolean attitudeHold;
    private EndBehavior endBehavior = EndBehavior.HOVER;
    private boolean flyThroughFinalWaypoint;
    private final List<WaypointRow> waypoints = new ArrayList<>();
    private List<AfnChannel> channels = List.of();
    private final List<String> channelNames = new ArrayList<>();
    @Nullable
    private Button applyButton;

    /** A waypoint as the draft holds it, with the typed text of its coordinates and of its preset's value. */
    private static final class WaypointRow {
        private final PathEntry entry;
        private int preset;
        private final String[] text;

        private WaypointRow(PathEntry entry) {
            this.entry = entry;
            FlightPreset flightPreset = entry.flightPreset();
            preset = switch (flightPreset) {
                case DirectFlightPreset direct -> 0;
                case SmoothDirectFlightPreset smooth -> 1;
                case OrbitFlightPreset orbit -> orbit.direction() == OrbitDirection.CLOCKWISE ? 2 : 3;
                case FollowFlightPreset follow -> 4;
            };
            String value = switch (flightPreset) {
                case SmoothDirectFlightPreset smooth -> smooth.cruiseAltitude().map(String::valueOf).orElse("");
                case OrbitFlightPreset orbit -> String.valueOf(orbit.radius());
                default -> "";
            };
            Waypoint at = entry.waypoint();
            text = new String[] {String.valueOf(at.x()), String.valueOf(at.y()), String.valueOf(at.z()), value};
        }
    }

    public NavigationProfileBuilderScreen(NavigationProfileBuilderMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 352;
        this.imageHeight = 274;
    }

    /** The snapshot handler FlightClientNeoForge installs. */
    static void onSnapshot(SyncNavigationProfileBuilderSnapshotPayload payload, IPayloadContext context) {
        whenShown(context, NavigationProfileBuilderScreen.class, payload.containerId(),
                screen -> screen.accept(payload));
    }

    /** The AFN channel handler FlightClientNeoForge installs. */
    static void onAfnChannel(SyncNavigationProfileBuilderAfnChannelPayload payload, IPayloadContext context) {
        whenShown(context, NavigationProfileBuilderScreen.class, payload.containerId(),
                screen -> screen.acceptChannel(payload));
    }

    private void accept(SyncNavigationProfileBuilderSnapshotPayload payload) {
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
        relayout();
    }

    /** A stored or deleted channel is taken into the draft, at the revision it was stored under. */
    private void acceptChannel(SyncNavigationProfileBuilderAfnChannelPayload payload) {
        afnResult = payload.reason();
        if (payload.captured()) {
            revision = payload.configRevision();
            List<AfnChannel> next = new ArrayList<>(channels);
            if (payload.channel() == null) {
                next.remove(payload.replaceIndex());
            } else if (payload.replaceIndex() < 0) {
                next.add(payload.channel());
            } else {
                next.set(payload.replaceIndex(), payload.channel());
            }
            setChannels(next);
        }
        relayout();
    }

    private void load(CompoundTag draft) {
        NavigationProfileDefinition definition = NavigationProfileCodec.decode(draft).definition().orElse(null);
        documentId = definition == null ? UUID.randomUUID() : definition.documentId();
        definitionRevision = definition == null ? 0L : definition.definitionRevision();
        route = definition != null && definition.isWaypointRoute();
        Target target = definition == null || definition.target() == null ? null : definition.target();
        DirectFlyTo direct = target == null ? DirectFlyTo.DEFAULT : definition.directFlyTo();
        dimension = target != null ? target.dimension()
                : route ? definition.waypointRoute().dimension() : minecraft.player.level().dimension().location();
        text.clear();
        putAll(new String[] {"target_x", "target_y", "target_z"}, target == null ? new double[3]
                : new double[] {target.x(), target.y(), target.z()});
        text.put("horizontal_tolerance", String.valueOf(direct.horizontalTolerance()));
        text.put("vertical_tolerance", String.valueOf(direct.verticalTolerance()));
        text.put("dwell_ticks", String.valueOf(direct.dwellTicks()));
        attitudeHold = direct.requestAttitudeHold();
        WaypointRoute held = route ? definition.waypointRoute() : null;
        HoverAttitude hover = held == null ? new HoverAttitude(0.0, 0.0, 0.0)
                : held.hoverAttitude().orElse(new HoverAttitude(0.0, 0.0, 0.0));
        putAll(new String[] {"hover_pitch", "hover_roll", "hover_yaw"},
                new double[] {hover.pitchDegrees(), hover.rollDegrees(), hover.yawDegrees()});
        text.put("profile_name", held == null ? "" : held.profileName());
        endBehavior = held == null ? EndBehavior.HOVER : held.endBehavior();
        flyThroughFinalWaypoint = held != null && held.flyThroughFinalWaypoint();
        waypoints.clear();
        if (held != null) {
            held.paths().forEach(path -> waypoints.add(new WaypointRow(path)));
        }
        setChannels(held == null ? List.of() : held.afnChannels());
    }

    private void putAll(String[] names, double[] values) {
        for (int i = 0; i < names.length; i++) {
            text.put(names[i], String.valueOf(values[i]));
        }
    }

    private void setChannels(List<AfnChannel> next) {
        channels = List.copyOf(next);
        channelNames.clear();
        channels.forEach(channel -> channelNames.add(channel.name()));
        channelNames.add("");
    }

    @Override
    protected void init() {
        super.init();
        addRenderableWidget(button(8, 42, 78, Component.translatable(KEY + (route ? "kind.route" : "kind.fly_to")), () -> {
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
            addField("target_x", 222, 20, 38, true);
            addField("target_y", 262, 20, 38, true);
            addField("target_z", 302, 20, 38, true);
            addField("horizontal_tolerance", 222, 40, 38, true);
            addField("vertical_tolerance", 262, 40, 38, true);
            addField("dwell_ticks", 302, 40, 38, true);
            addRenderableWidget(button(184, 60, 156, onOff(KEY + "attitude_hold", attitudeHold), () -> {
                attitudeHold = !attitudeHold;
                relayout();
            }));
        }
        applyButton = addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.common.apply"),
                button -> apply()).bounds(leftPos + 236, topPos + 250, 52, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.common.cancel"),
                button -> onClose()).bounds(leftPos + 292, topPos + 250, 52, 18).build());
        refreshApply();
        if (!requested) {
            requested = true;
            PacketDistributor.sendToServer(new RequestNavigationProfileBuilderSnapshotPayload(menu.containerId));
        }
    }

    private void addRouteWidgets() {
        addField("profile_name", 222, 20, 118, false);
        addRenderableWidget(button(184, 40, 76, Component.translatable(KEY + "end." + lower(endBehavior)), () -> {
            endBehavior = EndBehavior.values()[(endBehavior.ordinal() + 1) % EndBehavior.values().length];
            relayout();
        }));
        addRenderableWidget(button(264, 40, 76, onOff(KEY + "fly_through", flyThroughFinalWaypoint), () -> {
            flyThroughFinalWaypoint = !flyThroughFinalWaypoint;
            relayout();
        }));
        if (endBehavior == EndBehavior.HOVER) {
            addField("hover_pitch", 222, 62, 38, true);
            addField("hover_roll", 262, 62, 38, true);
            addField("hover_yaw", 302, 62, 38, true);
        }
        // The list's last row adds a waypoint or captures a new channel.
        int rows = (showChannels ? channels.size() : waypoints.size()) + 1;
        pages.buttons(rows, leftPos + 8, topPos + 252, this::relayout).forEach(this::addRenderableWidget);
        int first = pages.first(rows);
        for (int index = first; index < pages.end(rows); index++) {
            int y = 170 + (index - first) * 20;
            if (showChannels) {
                addChannelRow(index, y);
            } else if (index < waypoints.size()) {
                addWaypointRow(waypoints.get(index), y);
            } else {
                addRenderableWidget(button(22, y, 100, Component.translatable(KEY + "waypoint.add"), () -> {
                    waypoints.add(new WaypointRow(new PathEntry(new Waypoint(0.0, 0.0, 0.0), new FixedAngle(0.0),
                            new FixedAngle(0.0), new FixedAngle(0.0), 15, 15, Optional.empty(), Optional.empty(),
                            Optional.empty(), DirectFlightPreset.INSTANCE, Optional.empty(), AttitudeControl.CUSTOM)));
                    relayout();
                }));
            }
        }
    }

    private void addWaypointRow(WaypointRow row, int y) {
        String[] axes = {"x", "y", "z"};
        for (int axis = 0; axis < 3; axis++) {
            int index = axis;
            addRenderableWidget(numberBox(22 + axis * 54, y, 50, KEY + "waypoint." + axes[axis], row.text[axis],
                    value -> row.text[index] = value));
        }
        addRenderableWidget(button(184, y, 100, Component.translatable(KEY + "preset." + PRESETS[row.preset]), () -> {
            row.preset = (row.preset + 1) % PRESETS.length;
            relayout();
        }));
        // Smooth direct takes an optional cruise altitude, an orbit its radius.
        if (row.preset == 1 || row.preset == 2 || row.preset == 3) {
            addRenderableWidget(numberBox(288, y, 36, KEY + (row.preset == 1 ? "preset.cruise_altitude" : "preset.radius"),
                    row.text[3], value -> row.text[3] = value));
        }
        addRenderableWidget(button(328, y, 16, Component.translatable(KEY + "waypoint.remove"), () -> {
            waypoints.remove(row);
            relayout();
        }));
    }

    /** A channel's name, capture and delete; the last row names a new channel captured from the probe. */
    private void addChannelRow(int index, int y) {
        boolean added = index == channels.size();
        EditBox name = new EditBox(font, leftPos + 22, topPos + y, 100, 16,
                Component.translatable(KEY + (added ? "afn_channel.new_name" : "afn_channel.name")));
        name.setMaxLength(NavigationProfileBuilderBlockEntity.MAX_AFN_CHANNEL_NAME_LENGTH);
        name.setValue(channelNames.get(index));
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
        PacketDistributor.sendToServer(new CaptureNavigationProfileBuilderAfnChannelPayload(menu.containerId, revision,
                menu.probeRevision(), replaceIndex, name, delete));
    }

    private Button button(int x, int y, int width, Component message, Runnable press) {
        Button button = Button.builder(message, pressed -> press.run()).bounds(leftPos + x, topPos + y, width, 16).build();
        button.active = loaded;
        return button;
    }

    private void addField(String name, int x, int y, int width, boolean number) {
        EditBox field = number ? numberBox(x, y, width, KEY + name, text.get(name), value -> text.put(name, value))
                : new EditBox(font, leftPos + x, topPos + y, width, 16, Component.translatable(KEY + name));
        if (!number) {
            field.setValue(text.getOrDefault(name, ""));
            field.setResponder(value -> text.put(name, value));
            field.active = loaded;
        }
        addRenderableWidget(field);
    }

    private EditBox numberBox(int x, int y, int width, String key, String value, Consumer<String> edited) {
        EditBox field = new EditBox(font, leftPos + x, topPos + y, width, 16, Component.translatable(key));
        field.setMaxLength(16);
        field.setFilter(AdaptiveContainerScreen::isNumberText);
        field.setValue(value == null ? "" : value);
        field.setResponder(typed -> {
            edited.accept(typed);
            refreshApply();
        });
        field.active = loaded;
        return field;
    }

    private void refreshApply() {
        if (applyButton != null) {
            applyButton.active = loaded && draft() != null;
        }
    }

    /** The draft as a profile, null while a field does not hold a number. */
    @Nullable
    private NavigationProfileDefinition draft() {
        if (!route) {
            Double x = parseDecimal(text.get("target_x"));
            Double y = parseDecimal(text.get("target_y"));
            Double z = parseDecimal(text.get("target_z"));
            Double horizontal = parseDecimal(text.get("horizontal_tolerance"));
            Double vertical = parseDecimal(text.get("vertical_tolerance"));
            Integer dwell = parseWhole(text.get("dwell_ticks"));
            if (x == null || y == null || z == null || horizontal == null || vertical == null || dwell == null) {
                return null;
            }
            return new NavigationProfileDefinition(NavigationProfileDefinition.DIRECT_FLY_TO_V1, documentId,
                    definitionRevision, new Target(dimension, x, y, z),
                    new DirectFlyTo(horizontal, vertical, dwell, attitudeHold), null);
        }
        List<PathEntry> paths = new ArrayList<>();
        for (WaypointRow row : waypoints) {
            PathEntry path = path(row);
            if (path == null) {
                return null;
            }
            paths.add(path);
        }
        Optional<HoverAttitude> hover = Optional.empty();
        if (endBehavior == EndBehavior.HOVER) {
            Double pitch = parseDecimal(text.get("hover_pitch"));
            Double roll = parseDecimal(text.get("hover_roll"));
            Double yaw = parseDecimal(text.get("hover_yaw"));
            if (pitch == null || roll == null || yaw == null) {
                return null;
            }
            hover = Optional.of(new HoverAttitude(pitch, roll, yaw));
        }
        return new NavigationProfileDefinition(NavigationProfileDefinition.WAYPOINT_ROUTE_V2, documentId,
                definitionRevision, null, null, new WaypointRoute(paths, dimension, endBehavior, flyThroughFinalWaypoint,
                        hover, channels, text.getOrDefault("profile_name", "")));
    }

    /** The row's entry at its typed coordinates with its preset; the entry's other settings stay as they were. */
    @Nullable
    private static PathEntry path(WaypointRow row) {
        Double x = parseDecimal(row.text[0]);
        Double y = parseDecimal(row.text[1]);
        Double z = parseDecimal(row.text[2]);
        Double value = parseDecimal(row.text[3]);
        boolean noValue = row.text[3].isEmpty();
        if (x == null || y == null || z == null || value == null && (row.preset == 2 || row.preset == 3
                || row.preset == 1 && !noValue)) {
            return null;
        }
        PathEntry entry = row.entry;
        // An orbit keeps the plane the draft gave it; a new one circles about the vertical.
        double[] normal = entry.flightPreset() instanceof OrbitFlightPreset orbit
                ? new double[] {orbit.normalX(), orbit.normalY(), orbit.normalZ()} : new double[] {0.0, 1.0, 0.0};
        FlightPreset preset = switch (row.preset) {
            case 0 -> DirectFlightPreset.INSTANCE;
            case 1 -> new SmoothDirectFlightPreset(noValue ? Optional.empty() : Optional.of(value));
            case 2, 3 -> new OrbitFlightPreset(value, row.preset == 2 ? OrbitDirection.CLOCKWISE
                    : OrbitDirection.COUNTERCLOCKWISE, normal[0], normal[1], normal[2]);
            default -> new FollowFlightPreset();
        };
        return new PathEntry(new Waypoint(x, y, z), entry.pitch(), entry.roll(), entry.yaw(),
                entry.linearVelocityThrottle(), entry.angularVelocityThrottle(), entry.xReference(), entry.yReference(),
                entry.zReference(), preset, entry.label(), entry.attitudeControl());
    }

    private void apply() {
        NavigationProfileDefinition definition = draft();
        if (!loaded || definition == null) {
            return;
        }
        PacketDistributor.sendToServer(new SetNavigationProfileBuilderConfigPayload(menu.containerId, revision,
                NavigationProfileCodec.encode(definition)));
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        renderPanel(graphics, leftPos, topPos, imageWidth, imageHeight, 0);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        drawFittedLabel(graphics, title, 8, 6, 336, 0x404040);
        drawFittedLabel(graphics, Component.translatable(KEY + "probe"), 8, 25, 52, 0x404040);
        if (route) {
            label(graphics, "profile_name", 24);
            if (endBehavior == EndBehavior.HOVER) {
                label(graphics, "hover", 66);
            }
            // Each row's number: the waypoint's or the channel's.
            int rows = (showChannels ? channels.size() : waypoints.size()) + 1;
            int first = pages.first(rows);
            for (int index = first; index < pages.end(rows) - (pages.end(rows) == rows ? 1 : 0); index++) {
                graphics.drawString(font, Integer.toString(index + 1), 8, 174 + (index - first) * 20, 0x404040, false);
            }
        } else {
            label(graphics, "target", 24);
            label(graphics, "tolerance", 44);
        }
        Component shown = status == null ? Component.translatable(KEY + "waiting")
                : Component.translatable(KEY + "status." + lower(status));
        drawFittedLabel(graphics, shown, 184, 100, 160, 0x404040);
        if (!afnResult.isEmpty()) {
            drawFittedLabel(graphics, Component.translatable(KEY + "afn_channel.result", afnResult), 184, 110, 160,
                    0x404040);
        }
        drawFittedLabel(graphics, fcMapSource.available() ? Component.translatable(KEY + "fcmap.available")
                : Component.translatable(KEY + "fcmap.unavailable", fcMapSource.reason()), 184, 120, 160, 0x404040);
    }

    private void label(GuiGraphics graphics, String field, int y) {
        drawFittedLabel(graphics, Component.translatable(KEY + field), 184, y, 36, 0x404040);
    }

    private static String lower(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }
}
