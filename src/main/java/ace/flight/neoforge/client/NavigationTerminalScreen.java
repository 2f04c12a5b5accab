/*
 * Shows a navigation terminal's state on a status view and lets the player switch its settings
 * there, or flip to the redstone output pages instead. init asks the server once for a snapshot.
 * The static handler stores each snapshot that arrives and lays the screen out again, so every
 * widget and lambda is rebuilt from the newest one. The field page decides which view init builds.
 * The path display switch is the one setting read from the menu's data, not the snapshot, so
 * containerTick refreshes its label.
 */
package ace.flight.neoforge.client;

import ace.flight.block.NavigationTerminalMenu;
import ace.flight.compat.afn.AfnVariableBatchRequest;
import ace.flight.navigation.NavigationTaskBlockReason;
import ace.flight.navigation.redstone.NavigationRedstoneEditor;
import ace.flight.navigation.redstone.NavigationRedstoneSignals.Signal;
import ace.flight.network.RequestNavigationTerminalSnapshotPayload;
import ace.flight.network.SetNavigationPathDisplayPayload;
import ace.flight.network.SetNavigationTerminalConfigPayload;
import ace.flight.network.SetNavigationTerminalConfigPayload.Operation;
import ace.flight.network.SyncNavigationTerminalSnapshotPayload;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * The navigation terminal: its status view shows the editor snapshot and switches default enabled, the AFN infinite
 * ranges and the shared path display; its output pages are the redstone editor over the menu's ghost slots.
 */
public class NavigationTerminalScreen extends AdaptiveContainerScreen<NavigationTerminalMenu> {
    /**
     * Prefix of this screen's own translation keys; GOGGLE borrows the goggle tooltip keys for the
     * profile and phase names.
     */
    private static final String KEY = "screen.create_flight_control.navigation_terminal.";
    private static final String GOGGLE = "goggle.create_flight_control.navigation_terminal.";
    /**
     * AFN channel rows per status page; widgets and labels both page through channelPages, so they
     * always show the same rows.
     */
    private static final int CHANNEL_ROWS = 3;

    @Nullable
    private SyncNavigationTerminalSnapshotPayload snapshot;
    /**
     * Kept across layouts, so a relayout after a snapshot or a page turn stays on the same channel
     * page.
     */
    private final RowPages channelPages = new RowPages(CHANNEL_ROWS);
    /** The editor page this screen turned the menu to; -1 is the status view. */
    private int page = -1;
    /**
     * init runs again on every relayout and resize, so this flag keeps it to one snapshot request
     * per screen.
     */
    private boolean requested;
    @Nullable
    private Button pathDisplayButton;

    public NavigationTerminalScreen(NavigationTerminalMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 200;
    }

    /** The snapshot handler FlightClientNeoForge installs: the open terminal screen of that menu takes it. */
    static void onSnapshot(SyncNavigationTerminalSnapshotPayload payload, IPayloadContext context) {
        whenShown(context, NavigationTerminalScreen.class, payload.containerId(), screen -> {
            screen.snapshot = payload;
            screen.relayout();
        });
    }

    @Override
    protected void init() {
        super.init();
        // The button names the current view and moves to the next one; with three output pages the
        // page goes -1, 0, 1, 2 and then (2 + 2) % 4 - 1 = -1.
        Component view = page < 0 ? Component.translatable(KEY + "view.status")
                : Component.translatable(KEY + "view.outputs", page + 1, NavigationRedstoneEditor.PAGES);
        // Status, then each output page, then back to the status.
        addRenderableWidget(Button.builder(view,
                button -> turnPage((page + 2) % (NavigationRedstoneEditor.PAGES + 1) - 1))
                .bounds(leftPos + 104, topPos + 3, 68, 14).build());
        // Only the status view builds this button, so it is cleared first and containerTick skips
        // it on output pages.
        pathDisplayButton = null;
        if (page < 0) {
            addStatusWidgets();
        }
        if (!requested) {
            requested = true;
            PacketDistributor.sendToServer(new RequestNavigationTerminalSnapshotPayload(menu.containerId));
        }
    }

    private void addStatusWidgets() {
        // The lambdas capture this snapshot, not the field, so a press acts on the values shown;
        // while it is null the switches that need it are inactive and cannot be pressed.
        SyncNavigationTerminalSnapshotPayload shown = snapshot;
        boolean ready = shown != null;
        addRenderableWidget(toggle(8, 92, "default_enabled", ready && shown.defaultEnabled(), ready,
                () -> configure(Operation.DEFAULT_ENABLED, AfnVariableBatchRequest.NIL_UUID, !shown.defaultEnabled())));
        // Its on/off state comes from the menu, so it works before any snapshot; it is pressable
        // only where NavigationPathDisplayClient.supported allows.
        pathDisplayButton = addRenderableWidget(toggle(90, 92, "path_display", menu.isPathDisplayEnabled(),
                NavigationPathDisplayClient.supported(minecraft),
                () -> PacketDistributor.sendToServer(new SetNavigationPathDisplayPayload(menu.containerId,
                        !menu.isPathDisplayEnabled()))));
        addRenderableWidget(toggle(8, 114, "afn_auto_infinite_range", ready && shown.autoAfnInfiniteRange(), ready,
                () -> configure(Operation.AFN_AUTO_INFINITE_RANGE, AfnVariableBatchRequest.NIL_UUID,
                        !shown.autoAfnInfiniteRange())));
        List<SyncNavigationTerminalSnapshotPayload.AfnChannel> channels = ready ? shown.afnChannels() : List.of();
        // No buttons come back while all channels fit three rows; a turn relays out, which
        // rebuilds these toggles for the new page.
        channelPages.buttons(channels.size(), leftPos + 90, topPos + 115, this::relayout)
                .forEach(this::addRenderableWidget);
        // first also clamps the stored page, so a shorter channel list from a new snapshot never
        // indexes past its end.
        int first = channelPages.first(channels.size());
        for (int index = first; index < channelPages.end(channels.size()); index++) {
            SyncNavigationTerminalSnapshotPayload.AfnChannel channel = channels.get(index);
            // One toggle per shown row, 20 pixels apart: the second row on a page sits at y 156,
            // beside its label at 161.
            addRenderableWidget(toggle(90, 136 + (index - first) * 20, "afn_infinite_range", channel.infiniteRange(),
                    true,
                    () -> configure(Operation.AFN_INFINITE_RANGE, channel.id(), !channel.infiniteRange())));
        }
    }

    /**
     * x and y are relative to the panel; an inactive button still shows its state but ignores
     * presses.
     */
    private Button toggle(int x, int y, String field, boolean on, boolean active, Runnable press) {
        Button button = Button.builder(onOff(KEY + field, on), pressed -> press.run())
                .bounds(leftPos + x, topPos + y, 78, 18).build();
        button.active = active;
        return button;
    }

    /** One change against the revision of the snapshot shown; the answer comes back as a snapshot with its status. */
    private void configure(Operation operation, UUID channel, boolean enabled) {
        // Only reached from buttons that are active once a snapshot is shown, so snapshot is set
        // here.
        PacketDistributor.sendToServer(new SetNavigationTerminalConfigPayload(menu.containerId, operation,
                snapshot.configRevision(), channel, enabled));
    }

    /** The menu's editor turns the page through a click on its page slot, the button being the page plus one. */
    private void turnPage(int next) {
        page = next;
        minecraft.gameMode.handleInventoryMouseClick(menu.containerId, NavigationRedstoneEditor.PAGE_SLOT, page + 1,
                ClickType.PICKUP, minecraft.player);
        // Relayout rebuilds the widgets for the view just chosen.
        relayout();
    }

    @Override
    protected void containerTick() {
        // Refreshed every tick because a change made by the server reaches this screen only as
        // menu data.
        super.containerTick();
        // The path display flag comes back through the menu's data, not in the snapshot.
        if (pathDisplayButton != null) {
            pathDisplayButton.setMessage(onOff(KEY + "path_display", menu.isPathDisplayEnabled()));
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        renderPanel(graphics, leftPos, topPos, imageWidth, imageHeight, 0);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        drawFittedLabel(graphics, title, 8, 6, 94, 0x404040);
        // Output pages draw only the signal names; the status text below is skipped.
        if (page >= 0) {
            // Each output's name beside its two ghost slots.
            for (int row = 0; row < NavigationRedstoneEditor.SIGNALS_PER_PAGE; row++) {
                // Signals run on across pages: with four per page, row 1 of page 2 is signal 9.
                int signal = page * NavigationRedstoneEditor.SIGNALS_PER_PAGE + row;
                // The last page can be partly filled, leaving its later rows unlabelled.
                if (signal < Signal.values().length) {
                    drawFittedLabel(graphics, Component.translatable(KEY + "signal." + lower(Signal.values()[signal])),
                            8, 25 + row * 20, 104, 0x404040);
                }
            }
            return;
        }
        SyncNavigationTerminalSnapshotPayload shown = snapshot;
        if (shown == null) {
            // Until the first snapshot arrives only this line is drawn.
            drawFittedLabel(graphics, Component.translatable(KEY + "waiting"), 8, 18, 160, 0x404040);
            return;
        }
        drawFittedLabel(graphics, Component.translatable(KEY + "status." + lower(shown.status()), shown.reason()),
                8, 18, 160, 0x404040);
        drawFittedLabel(graphics, Component.translatable(KEY + "profile",
                Component.translatable(GOGGLE + "profile." + lower(shown.profileStatus()))), 8, 28, 160, 0x404040);
        drawFittedLabel(graphics, Component.translatable(KEY + "phase",
                Component.translatable(GOGGLE + "phase." + lower(shown.taskPhase()))), 8, 38, 160, 0x404040);
        // The line at y 48 stays blank while nothing blocks the task.
        if (shown.blockReason() != NavigationTaskBlockReason.NONE) {
            drawFittedLabel(graphics, Component.translatable(KEY + "block_reason", lower(shown.blockReason())),
                    8, 48, 160, 0x404040);
        }
        // Waypoint and progress as the task tells them.
        drawFittedLabel(graphics, Component.literal(shown.taskDetail()), 8, 58, 160, 0x404040);
        // Three forms: not installed, or operational or inoperative with the remote status and its
        // detail.
        Component afn = !shown.afnInstalled() ? Component.translatable(KEY + "afn.not_installed")
                : Component.translatable(KEY + (shown.afnOperational() ? "afn.operational" : "afn.inoperative"),
                        lower(shown.remoteStatus()), shown.remoteDetail());
        drawFittedLabel(graphics, afn, 8, 68, 160, 0x404040);
        // An empty mode means no attitude line at all.
        if (!shown.attitudeStatus().mode().isEmpty()) {
            drawFittedLabel(graphics, Component.translatable(KEY + "attitude", shown.attitudeStatus().mode(),
                    shown.attitudeStatus().primaryIndex(), shown.attitudeStatus().suppressed().toString()),
                    8, 78, 160, 0x404040);
        }
        List<SyncNavigationTerminalSnapshotPayload.AfnChannel> channels = shown.afnChannels();
        // Same clamp and range as addStatusWidgets, so each label lines up with its toggle.
        int first = channelPages.first(channels.size());
        for (int index = first; index < channelPages.end(channels.size()); index++) {
            SyncNavigationTerminalSnapshotPayload.AfnChannel channel = channels.get(index);
            drawFittedLabel(graphics, Component.translatable(KEY + "afn_channel", channel.name(),
                    lower(channel.valueKind()), channel.referenced(), channel.authenticationReady()),
                    8, 141 + (index - first) * 20, 80, 0x404040);
        }
    }

    private static String lower(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }
}
