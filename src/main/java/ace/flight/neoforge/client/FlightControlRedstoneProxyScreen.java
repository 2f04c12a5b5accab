/*
 * Edits a redstone proxy's mappings from a snapshot the server sends. The screen requests the
 * snapshot once and copies its face, channel and hub-binding assignments into local state. The
 * player cycles actions, unlinks blocks, and adds or removes hub bindings; each edit changes the
 * local state and calls relayout, and init draws every widget from that state. Links, faces,
 * bindings and an add row share one list paged ten rows at a time. Apply sends all assignments
 * with the snapshot's proxy id and revision; an APPLIED reply closes the screen.
 */
package ace.flight.neoforge.client;

import ace.flight.block.FlightControlRedstoneProxyMenu;
import ace.flight.network.RemoveRedstoneProxyLinkPayload;
import ace.flight.network.RequestRedstoneProxyEditorSnapshotPayload;
import ace.flight.network.SetRedstoneProxyMappingsPayload;
import ace.flight.network.SyncRedstoneProxyEditorSnapshotPayload.LinkedEntry;
import ace.flight.network.SyncRedstoneProxyEditorSnapshotPayload.Status;
import ace.flight.network.SyncRedstoneProxyEditorSnapshotPayload;
import ace.flight.redstone.FaceAssignment;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.remote.ProxyControllerBindings;
import ace.flight.remote.RemoteInput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * The redstone proxy's editor: each wireless channel's action beside its frequency ghost slots, and a list of the
 * linked blocks (each can be unlinked), the faces' actions and, where a controller hub is bound, the hub channels'
 * actions. The actions offered are the linked blocks' own; Apply writes them against the snapshot's revision.
 */
public class FlightControlRedstoneProxyScreen extends AdaptiveContainerScreen<FlightControlRedstoneProxyMenu> {
    private static final String KEY = "screen.create_flight_control.flight_control_redstone_proxy.";
    /**
     * Rows per page. Rows are 20 pixels apart from y 20, so the tenth sits at y 200, above the
     * page buttons at 224.
     */
    private static final int ROWS = 10;

    @Nullable
    private SyncRedstoneProxyEditorSnapshotPayload snapshot;
    /**
     * One assignment per ProxyFace, by ordinal; the constructor fills it with NONE so init can
     * draw it before any snapshot arrives.
     */
    private final FaceAssignment[] faces = new FaceAssignment[ProxyFace.values().length];
    /**
     * Assignment per wireless channel by index, empty until a snapshot; channels beyond its size
     * are shown as no action.
     */
    private final List<FaceAssignment> channels = new ArrayList<>();
    private final List<ProxyControllerBindings.Binding> bindings = new ArrayList<>();
    /** The hub channel the add row offers, among those not bound yet. */
    private int newBinding;
    private final RowPages pages = new RowPages(ROWS);
    private final List<Label> labels = new ArrayList<>();
    /**
     * Set on the first init, so later rebuilds don't request the snapshot again.
     */
    private boolean requested;

    /**
     * A text that renderLabels draws in panel coordinates, fitted to the given width.
     */
    private record Label(Component text, int x, int y, int width) {
    }

    public FlightControlRedstoneProxyScreen(FlightControlRedstoneProxyMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 352;
        this.imageHeight = 266;
        Arrays.fill(faces, FaceAssignment.NONE);
    }

    /** The snapshot handler FlightClientNeoForge installs. */
    static void onSnapshot(SyncRedstoneProxyEditorSnapshotPayload payload, IPayloadContext context) {
        whenShown(context, FlightControlRedstoneProxyScreen.class, payload.containerId(),
                screen -> screen.accept(payload));
    }

    private void accept(SyncRedstoneProxyEditorSnapshotPayload payload) {
        // An applied edit ends the session.
        if (payload.status() == Status.APPLIED) {
            onClose();
            return;
        }
        // A refused edit stays to be mended; any other snapshot binds the editor to the proxy as it is.
        boolean keep = snapshot != null && payload.status() == Status.INVALID;
        // The snapshot is replaced even when the edits are kept, so a later Apply carries the new
        // revision.
        snapshot = payload;
        if (!keep) {
            // Faces beyond the payload's array are reset to NONE, so a shorter array leaves no
            // stale assignments.
            for (int face = 0; face < faces.length; face++) {
                faces[face] = face < payload.faceAssignments().length ? payload.faceAssignments()[face]
                        : FaceAssignment.NONE;
            }
            channels.clear();
            channels.addAll(payload.channelAssignments());
            bindings.clear();
            bindings.addAll(payload.controllerBindings());
        }
        relayout();
    }

    /** Not ready or over the link limit, a snapshot carries no link table to edit. */
    private boolean editable() {
        return snapshot != null && snapshot.status() != Status.NOT_READY
                && snapshot.status() != Status.LINK_LIMIT_EXCEEDED;
    }

    @Override
    protected void init() {
        super.init();
        labels.clear();
        boolean editable = editable();
        // Channel buttons form the left column, 18 pixels apart, and are active only while
        // editable.
        for (int channel = 0; channel < menu.channelCount(); channel++) {
            int index = channel;
            addRenderableWidget(actionButton(48, 20 + channel * 18, 124,
                    channel < channels.size() ? channels.get(channel) : FaceAssignment.NONE, editable,
                    next -> channels.set(index, next)));
        }
        // Without an editable snapshot the list holds no link rows, so link-remove buttons appear
        // only when editable.
        List<LinkedEntry> links = editable ? snapshot.linkedEntries() : List.of();
        // Hub rows appear when some available type is also connected (a shared bit: available
        // 0b0110 and connected 0b0100 share 0b0100), or when bindings already exist.
        boolean hub = editable && ((snapshot.availableTypes() & snapshot.connectedTypes()) != 0 || !bindings.isEmpty());
        List<String> unbound = unboundHubChannels();
        // Row count: links, one row per face, and with a hub the bindings plus one add row while
        // some channel is unbound. For example, 2 links, 3 bindings and an add row add 6 to the
        // face count.
        int rows = links.size() + faces.length + (hub ? bindings.size() + (unbound.isEmpty() ? 0 : 1) : 0);
        pages.buttons(rows, leftPos + 180, topPos + 224, this::relayout).forEach(this::addRenderableWidget);
        int first = pages.first(rows);
        // Rows are numbered across sections; subtracting each section's size finds the row's
        // place. The order links, faces, bindings, add row must match the sum above.
        for (int row = first; row < pages.end(rows); row++) {
            int y = 20 + (row - first) * 20;
            int index = row;
            if (index < links.size()) {
                LinkedEntry entry = links.get(index);
                labels.add(new Label(Component.translatable(KEY + (entry.swivelMount() ? "link.swivel" : "link"),
                        index + 1,
                        Component.translatable(entry.descriptionId())), 180, y + 4, 110));
                // Unlinking is sent at once with the snapshot's revision, not held for Apply.
                addRenderableWidget(button(294, y, 50, Component.translatable(KEY + "remove_link"), true,
                        () -> PacketDistributor.sendToServer(new RemoveRedstoneProxyLinkPayload(menu.containerId,
                                snapshot.proxyId(), snapshot.configurationRevision(), entry.offset()))));
                continue;
            }
            index -= links.size();
            if (index < faces.length) {
                int face = index;
                labels.add(new Label(Component.translatable(KEY + "face." + ProxyFace.values()[face].name()
                        .toLowerCase(Locale.ROOT)), 180, y + 4, 40));
                addRenderableWidget(actionButton(222, y, 122, faces[face], editable, next -> faces[face] = next));
                continue;
            }
            index -= faces.length;
            if (index < bindings.size()) {
                ProxyControllerBindings.Binding binding = bindings.get(index);
                labels.add(new Label(Component.literal(binding.channel()), 180, y + 4, 40));
                // The binding's position is looked up at press time, since removals may have moved
                // it since this button was built.
                addRenderableWidget(actionButton(222, y, 100, binding.assignment(), true, next -> bindings.set(
                        bindings.indexOf(binding), new ProxyControllerBindings.Binding(binding.channel(), next))));
                addRenderableWidget(button(324, y, 20, Component.translatable(KEY + "hub.remove"), true, () -> {
                    bindings.remove(binding);
                    relayout();
                }));
                continue;
            }
            // The add row binds one more hub channel, with no action yet.
            String channel = unbound.get(newBinding % unbound.size());
            addRenderableWidget(button(180, y, 80, Component.literal(channel), true, () -> {
                newBinding++;
                relayout();
            }));
            addRenderableWidget(button(264, y, 80, Component.translatable(KEY + "hub.add"), true, () -> {
                bindings.add(new ProxyControllerBindings.Binding(channel, FaceAssignment.NONE));
                relayout();
            }));
        }
        // Apply stays inactive until a snapshot with an editable link table arrives.
        applyAndCancel(224, 240, this::apply).active = editable;
        if (!requested) {
            requested = true;
            PacketDistributor.sendToServer(new RequestRedstoneProxyEditorSnapshotPayload(menu.containerId));
        }
    }

    private void apply() {
        // The array and lists are copied, so further edits don't alter the payload. The screen
        // stays open until a snapshot reply arrives.
        PacketDistributor.sendToServer(new SetRedstoneProxyMappingsPayload(menu.containerId, snapshot.proxyId(),
                snapshot.configurationRevision(), faces.clone(), List.copyOf(channels), List.copyOf(bindings)));
    }

    private Button button(int x, int y, int width, Component message, boolean active, Runnable press) {
        Button button = Button.builder(message, pressed -> press.run())
                .bounds(leftPos + x, topPos + y, width, 16).build();
        button.active = active;
        return button;
    }

    /** Steps through no action, then each action of each linked block in link order. */
    private Button actionButton(int x, int y, int width, FaceAssignment current, boolean active,
            Consumer<FaceAssignment> set) {
        return button(x, y, width, actionLabel(current), active, () -> {
            // Options are rebuilt at each press from the blocks in the client's level; a linked
            // block absent there adds no actions. If current is not among them, indexOf gives -1
            // and (−1 + 1) % size picks NONE.
            List<FaceAssignment> options = new ArrayList<>(List.of(FaceAssignment.NONE));
            for (LinkedEntry entry : snapshot.linkedEntries()) {
                RedstoneControllable target = target(entry.offset());
                for (RedstoneAction action : target == null ? List.<RedstoneAction>of() : target.getRedstoneActions()) {
                    options.add(new FaceAssignment(entry.offset(), action.id()));
                }
            }
            set.accept(options.get((options.indexOf(current) + 1) % options.size()));
            relayout();
        });
    }

    private Component actionLabel(FaceAssignment assignment) {
        if (!assignment.hasAssignment()) {
            return Component.translatable(KEY + "action.none");
        }
        // 1-based link number; an offset no longer linked gives indexOf −1 and shows as 0.
        int number = 1 + snapshot.linkedEntries().stream().map(LinkedEntry::offset).toList()
                .indexOf(assignment.targetOffset());
        RedstoneControllable target = target(assignment.targetOffset());
        // Falls back to the raw action id when the linked block isn't in the client's level.
        return Component.translatable(KEY + "action", number, target == null ? Component.literal(assignment.actionId())
                : target.getRedstoneActionDisplayName(assignment.actionId(), 0));
    }

    /** The linked block as the client's level holds it. */
    @Nullable
    private RedstoneControllable target(BlockPos offset) {
        // Resolves the offset from the snapshot's proxy position; gives null with no level or when
        // the block there is not RedstoneControllable.
        return minecraft.level != null && minecraft.level.getBlockEntity(snapshot.proxyPos().offset(offset))
                instanceof RedstoneControllable target ? target : null;
    }

    private List<String> unboundHubChannels() {
        // TreeSet sorts the advanced keys and drops duplicates. Wireless channels 1 to
        // WIRELESS_CHANNELS follow in number order, then channels already bound are removed.
        List<String> channels = new ArrayList<>(new TreeSet<>(RemoteInput.ADVANCED_KEYS));
        for (int wireless = 1; wireless <= RemoteInput.WIRELESS_CHANNELS; wireless++) {
            channels.add(RemoteInput.WIRELESS_PREFIX + wireless);
        }
        bindings.forEach(binding -> channels.remove(binding.channel()));
        return channels;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        renderPanel(graphics, leftPos, topPos, imageWidth, imageHeight, 0);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        drawFittedLabel(graphics, title, 8, 6, 336, 0x404040);
        // Until the first snapshot arrives, the status line shows a waiting message.
        drawFittedLabel(graphics, snapshot == null ? Component.translatable(KEY + "waiting")
                : Component.translatable(KEY + "status." + snapshot.status().name().toLowerCase(Locale.ROOT)),
                8, 168, 164, 0x404040);
        for (Label label : labels) {
            drawFittedLabel(graphics, label.text(), label.x(), label.y(), label.width(), 0x404040);
        }
    }
}
