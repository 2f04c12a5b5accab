/*
 * Client-side editor panel for a mouse flight controller block, with three pages: a mouse page
 * (enable toggle, forward facing, crosshair distance slider, a pitch/roll/yaw gain table and
 * acceleration limits), a redstone page with its own gain table, and a view page with camera and
 * target offsets and two reticle colour pickers. loadServerData copies the menu's synced config
 * into text fields, sliders and colour drafts once. init and every containerTick retry it until
 * the menu reports server data. Each edit runs through responders that keep sliders, fields,
 * preset buttons and the Apply button's enabled state consistent, while refreshPage alone derives
 * widget visibility from activePage and editedReticle. Apply parses every field, sends one
 * SetMouseFlightControllerConfigPayload and closes the screen.
 */
package ace.flight.neoforge.client;

import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.block.MouseFlightControllerMenu;
import ace.flight.control.BodyForwardFacing;
import ace.flight.network.SetMouseFlightControllerConfigPayload;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Fixed 360x334 panel whose widgets are all placed at offsets from leftPos and topPos, so init
 * rebuilds every one of them each time it runs.
 */
public class MouseFlightControllerScreen extends AdaptiveContainerScreen<MouseFlightControllerMenu> {
    /**
     * Page ids kept in activePage; they only drive visibility in refreshPage and tab labels in
     * refreshButtons, so they just need to be distinct.
     */
    private static final int PAGE_MOUSE = 0;
    private static final int PAGE_REDSTONE = 1;
    private static final int PAGE_VIEW = 2;
    /**
     * Colour picker geometry in panel coordinates: a COLOR_SIZE square for saturation (x) and
     * value (y) at COLOR_X/COLOR_Y, and a HUE_WIDTH-wide hue strip at HUE_X with the same top and
     * height. Drawing, hit testing and mouse-to-colour mapping all read these, so they must change
     * together.
     */
    private static final int COLOR_X = 16;
    private static final int COLOR_Y = 83;
    private static final int COLOR_SIZE = 112;
    private static final int HUE_X = 140;
    private static final int HUE_WIDTH = 14;

    /**
     * Indices into fields that a gain preset overwrites, in the same order as the six entries of
     * AGILE_GAINS and STEADY_GAINS: pitch_p, pitch_d, roll_p, roll_d, yaw_p, yaw_d.
     */
    private static final int[] PRESET_GAIN_FIELD_INDICES = { 1, 2, 4, 5, 7, 8 };
    /**
     * Redstone table P cells for pitch, roll and yaw. The parallel array below picks which preset
     * gain each receives, so redstone field 4 (roll P) takes gains[2], the roll P entry. Redstone
     * D cells are never set by presets.
     */
    private static final int[] REDSTONE_PRESET_GAIN_FIELD_INDICES = { 1, 4, 7 };
    private static final int[] REDSTONE_PRESET_GAIN_VALUE_INDICES = { 0, 2, 4 };
    /**
     * fields index of max_roll_accel, which takes the preset's separate roll acceleration value
     * rather than an entry of the gain array.
     */
    private static final int PRESET_ROLL_ACCELERATION_FIELD_INDEX = 11;
    /**
     * Preset gain arrays need at least six entries, because applyGainPreset and matchesGainPreset
     * index them by position in PRESET_GAIN_FIELD_INDICES.
     */
    private static final double[] AGILE_GAINS = { 5.0, 4.0, 5.0, 4.0, 3.0, 3.1 };
    private static final double AGILE_MAX_ROLL_ACCELERATION = 3.5;
    private static final double[] STEADY_GAINS = { 2.5, 3.0, 2.5, 3.0, 1.5, 2.2 };
    private static final double STEADY_MAX_ROLL_ACCELERATION = 3.0;

    /**
     * Translation suffixes for the mouse fields, indexed like fields. Entries 0-8 fill the 3x3
     * axis table row by row (max speed, P, D for pitch, then roll, then yaw), and 9-13 fill the
     * two-column block below it.
     */
    private static final String[] FIELD_KEYS = {
            "max_pitch_speed", "pitch_p", "pitch_d",
            "max_roll_speed", "roll_p", "roll_d",
            "max_yaw_speed", "yaw_p", "yaw_d",
            "max_pitch_accel", "max_yaw_accel", "max_roll_accel", "max_bank", "aggressive_turn"
    };
    /**
     * Menu config slot read into each mouse field, so fields[i] loads slot CONFIG_INDICES[i]. For
     * example, field 1 (pitch_p) reads slot 2 and field 0 (max_pitch_speed) reads slot 14. apply
     * sends values back in slot order, so this table and the payload argument order must stay in
     * step.
     */
    private static final int[] CONFIG_INDICES = { 14, 2, 3, 16, 6, 7, 15, 4, 5, 8, 9, 10, 11, 12 };
    /**
     * Same mapping for the nine redstone cells, which reuse the 3x3 axis layout; redstone field 0
     * (pitch max speed) reads slot 23 and field 1 (pitch P) reads slot 17.
     */
    private static final int[] REDSTONE_CONFIG_INDICES = { 23, 17, 18, 25, 21, 22, 24, 19, 20 };

    /**
     * Length follows FIELD_KEYS. Entries stay null until the first init creates the widgets, which
     * is why several helpers null-check them.
     */
    private final EditBox[] fields = new EditBox[FIELD_KEYS.length];
    /**
     * Nine cells of the redstone axis table. The D cells 2, 5 and 8 are never shown, but they are
     * still loaded, parsed and sent.
     */
    private final EditBox[] redstoneFields = new EditBox[9];
    private boolean defaultEnabled;
    /**
     * Shown by the slider before server data arrives; loadServerData replaces it with config slot
     * 13.
     */
    private double noseCrosshairDistance = 64.0;
    /**
     * Camera centre offset as sent to the server, always rounded to one decimal by
     * clampCameraCenterYOffset.
     */
    private double sableCameraCenterYOffset;
    /**
     * Mouse target offset kept as a fraction; its text field and slider label show it multiplied
     * by 100, so 0.125 appears as 12.5.
     */
    private double mouseTargetYOffset;
    private int activePage = PAGE_MOUSE;
    /**
     * Set while code writes into the offset text fields, so their responders skip reparsing text
     * the screen itself produced.
     */
    private boolean updatingOffsetInputs;
    /**
     * When true, the redstone max speed cells mirror the mouse ones and are read-only; loaded from
     * the menu and sent back with the payload.
     */
    private boolean syncRedstoneMaxAngularVelocity = true;
    /**
     * Becomes true once loadServerData has copied the menu's values. Until then Apply, presets,
     * colour picking and view page widgets stay inactive, and init keeps no draft.
     */
    private boolean loadedServerData;
    /**
     * Mirrors the menu flag; while locked, the facing button is disabled and the facing follows
     * the server each tick.
     */
    private boolean forwardDirectionLocked;
    private BodyForwardFacing bodyForwardFacing = BodyForwardFacing.NORTH;

    private Button defaultEnabledButton;
    private Button bodyForwardButton;
    private NoseCrosshairDistanceSlider noseCrosshairDistanceSlider;
    private Button mouseModeButton;
    private Button redstoneModeButton;
    private Button viewModeButton;
    private Button agilePresetButton;
    private Button steadyPresetButton;
    private Button syncRedstoneMaxAngularVelocityButton;
    private CameraCenterYOffsetSlider cameraCenterYOffsetSlider;
    private MouseTargetYOffsetSlider mouseTargetYOffsetSlider;
    private EditBox cameraCenterYOffsetField;
    private EditBox mouseTargetYOffsetField;
    /**
     * Working colours for the two reticles, edited through hex text or the picker and sent by
     * apply; the constructor value is only what shows before server data loads.
     */
    private final ReticleColorDraft targetColorDraft = new ReticleColorDraft(0x14FF00);
    private final ReticleColorDraft aircraftColorDraft = new ReticleColorDraft(0xFFFFFF);
    /**
     * Reticle the picker edits: -1 none, 0 target, 1 aircraft. On the view tab any value of 0 or
     * more turns the page into the picker.
     */
    private int editedReticle = -1;
    /**
     * Set by a left click inside the square or the hue strip and cleared on release, page change,
     * picker close or re-init; mouseDragged moves the selection only while one is set.
     */
    private boolean draggingColor;
    private boolean draggingHue;
    /**
     * Mutes the hex field responder while updateColorControls writes the draft's own hex into it.
     */
    private boolean updatingColorHex;
    private Button targetColorButton;
    private Button aircraftColorButton;
    private Button resetColorButton;
    private Button backFromColorButton;
    private EditBox reticleHexField;
    private Button applyButton;

    /**
     * Sets panel size and title position for the base class; every widget offset in init is
     * measured from this panel's corner.
     */
    public MouseFlightControllerScreen(MouseFlightControllerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 360;
        this.imageHeight = 334;
        this.titleLabelX = 10;
        this.titleLabelY = 10;
    }

    @Override
    protected void init() {
        // Before server data arrives the fields hold no real values, so no draft is kept and
        // loadServerData fills them later.
        String[] mouseDraft = loadedServerData ? Arrays.stream(fields).map(field -> field == null ? "" : field.getValue()).toArray(String[]::new) : null;
        String[] redstoneDraft = loadedServerData ? Arrays.stream(redstoneFields).map(field -> field == null ? "" : field.getValue()).toArray(String[]::new) : null;
        // Offset text is captured whenever the old field exists, but it is restored only together
        // with the mouse draft below.
        String cameraDraft = cameraCenterYOffsetField == null ? null : cameraCenterYOffsetField.getValue();
        String targetDraft = mouseTargetYOffsetField == null ? null : mouseTargetYOffsetField.getValue();
        // Runs before any widget is built, since every position below is computed from leftPos and
        // topPos.
        super.init();
        // Tab buttons start with empty labels. refreshButtons fills them and marks the selected
        // tab, and refreshPage disables the tab already shown.
        mouseModeButton = Button.builder(Component.empty(), button -> selectPage(PAGE_MOUSE))
                .bounds(this.leftPos + 10, this.topPos + 30, 108, 20).build();
        redstoneModeButton = Button.builder(Component.empty(), button -> selectPage(PAGE_REDSTONE))
                .bounds(this.leftPos + 126, this.topPos + 30, 108, 20).build();
        viewModeButton = Button.builder(Component.empty(), button -> selectPage(PAGE_VIEW))
                .bounds(this.leftPos + 242, this.topPos + 30, 108, 20).build();
        addRenderableWidget(mouseModeButton);
        addRenderableWidget(redstoneModeButton);
        addRenderableWidget(viewModeButton);
        defaultEnabledButton = Button.builder(Component.empty(), button -> {
            defaultEnabled = !defaultEnabled;
            refreshButtons();
        }).bounds(this.leftPos + 10, this.topPos + 54, 162, 20).build();
        bodyForwardButton = Button.builder(Component.empty(), button -> {
            // Cycles the facing by control index with wraparound: from the last index, (last + 1)
            // % count gives 0, the first facing.
            bodyForwardFacing = BodyForwardFacing.fromControlIndex((bodyForwardFacing.controlIndex() + 1) % BodyForwardFacing.values().length);
            refreshButtons();
        }).bounds(this.leftPos + 188, this.topPos + 54, 162, 20).build();
        addRenderableWidget(defaultEnabledButton);
        addRenderableWidget(bodyForwardButton);

        noseCrosshairDistanceSlider = new NoseCrosshairDistanceSlider(this.leftPos + 10, this.topPos + 78, 340, 20);
        addRenderableWidget(noseCrosshairDistanceSlider);

        for (int i = 0; i < fields.length; i++) {
            int x;
            int y;
            int width;
            // Indices 0-8 form the axis table. Column i % 3 picks the max speed (x 80, width 90),
            // P (x 205) or D (x 290) column, and row i / 3 picks pitch, roll or yaw, 23 px apart.
            // Field 4 is column 1, row 1, giving x = leftPos + 205 and y = topPos + 170.
            if (i < 9) {
                int column = i % 3;
                int row = i / 3;
                x = this.leftPos + switch (column) {
                    case 1 -> 205;
                    case 2 -> 290;
                    default -> 80;
                };
                y = this.topPos + 147 + row * 23;
                width = column == 0 ? 90 : 60;
            } else {
                int relative = i - 9;
                int column = relative % 2;
                int row = relative / 2;
                x = this.leftPos + 115 + column * 175;
                y = this.topPos + 232 + row * 23;
                width = 60;
            }
            EditBox field = new EditBox(this.font, x, y, width, 18, Component.translatable(key(FIELD_KEYS[i])));
            // The filter only restricts characters. Partial text such as '-' or '1e' is still
            // accepted and simply makes parse return null, which disables Apply.
            field.setMaxLength(16);
            field.setFilter(MouseFlightControllerScreen::isNumberCandidate);
            // Per-iteration copy of the index for the responder lambda, so each field reports its
            // own position to onConfigEdited.
            int fieldIndex = i;
            field.setResponder(value -> onConfigEdited(fieldIndex, false));
            fields[i] = field;
            addRenderableWidget(field);
        }

        // The redstone table uses the mouse table's column positions and widths but starts at
        // topPos + 99. Its rows sit under the header that renderControlTableLabels draws at panel
        // y 82.
        for(int i = 0; i < redstoneFields.length; i++) {
            int column = i % 3;
            int row = i / 3;
            int x = this.leftPos + switch (column) {
                case 1 -> 205;
                case 2 -> 290;
                default -> 80;
            };
            EditBox field = new EditBox(this.font, x, this.topPos + 99 + row * 23, column == 0 ? 90 : 60, 18, Component.translatable(key("redstone_field")));
            field.setMaxLength(16);
            field.setFilter(MouseFlightControllerScreen::isNumberCandidate);
            int fieldIndex = i;
            field.setResponder(value -> onConfigEdited(fieldIndex, true));
            redstoneFields[i] = field;
            addRenderableWidget(field);
        }

        // Turning sync on copies the mouse max speed texts into the redstone velocity cells at
        // once. Turning it off keeps their current text and lets refreshPage make them editable
        // again.
        syncRedstoneMaxAngularVelocityButton = Button.builder(Component.empty(), button -> {
            syncRedstoneMaxAngularVelocity = !syncRedstoneMaxAngularVelocity;
            if (syncRedstoneMaxAngularVelocity) {
                syncRedstoneVelocityFields();
            }

            refreshButtons();
            refreshPage();
            refreshApplyButton();
        }).bounds(this.leftPos + 10, this.topPos + 174, 340, 20).build();
        addRenderableWidget(syncRedstoneMaxAngularVelocityButton);
        // The view page sliders share the row at panel y 78 with the mouse page's distance slider;
        // refreshPage shows only one set at a time.
        cameraCenterYOffsetSlider = new CameraCenterYOffsetSlider(this.leftPos + 10, this.topPos + 78, 268, 20);
        mouseTargetYOffsetSlider = new MouseTargetYOffsetSlider(this.leftPos + 10, this.topPos + 126, 268, 20);
        addRenderableWidget(cameraCenterYOffsetSlider);
        addRenderableWidget(mouseTargetYOffsetSlider);
        // Responders are attached after creation; each reparses the text and moves the matching
        // slider.
        cameraCenterYOffsetField = offsetField(this.leftPos + 286, this.topPos + 79, key("camera_center_y_offset"));
        cameraCenterYOffsetField.setResponder(this::onCameraCenterYOffsetEdited);
        mouseTargetYOffsetField = offsetField(this.leftPos + 286, this.topPos + 127, key("mouse_target_y_offset"));
        mouseTargetYOffsetField.setResponder(this::onMouseTargetYOffsetEdited);
        addRenderableWidget(cameraCenterYOffsetField);
        addRenderableWidget(mouseTargetYOffsetField);
        createReticleColorControls();
        // Both preset buttons start at panel y 102, and refreshPage moves them to y 54 on the
        // redstone page.
        agilePresetButton = gainPresetButton("screen.create_flight_control.common.preset.agile", AGILE_GAINS, AGILE_MAX_ROLL_ACCELERATION, this.leftPos + 10);
        steadyPresetButton = gainPresetButton("screen.create_flight_control.common.preset.steady", STEADY_GAINS, STEADY_MAX_ROLL_ACCELERATION, this.leftPos + 188);
        addRenderableWidget(agilePresetButton);
        addRenderableWidget(steadyPresetButton);
        applyButton = Button.builder(Component.translatable("screen.create_flight_control.common.apply"), button -> apply())
                .bounds(this.leftPos + 228, this.topPos + 308, 60, 20).build();
        addRenderableWidget(applyButton);
        addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.common.cancel"), button -> onClose())
                .bounds(this.leftPos + 294, this.topPos + 308, 54, 20).build());

        // Restoring text fires each field's responder. With sync on, mouse velocity edits copy
        // into redstone cells, but the redstone loop runs afterwards, so the redstone draft wins.
        // The offset responders update the stored offsets and the sliders.
        if (mouseDraft != null) {
            for(int i = 0; i < fields.length; i++) fields[i].setValue(mouseDraft[i]);
            for(int i = 0; i < redstoneFields.length; i++) redstoneFields[i].setValue(redstoneDraft[i]);
            if (cameraDraft != null) {
                cameraCenterYOffsetField.setValue(cameraDraft);
            }

            if (targetDraft != null) {
                mouseTargetYOffsetField.setValue(targetDraft);
            }
        }

        // Order matters here: loadServerData may fill every widget, and the refresh calls below
        // then derive labels, visibility and enabled states from the final state.
        loadServerData();
        // A drag cannot carry across a rebuild, so both drag flags are cleared.
        draggingHue = false;
        draggingColor = false;
        updateColorControls();
        refreshButtons();
        refreshPage();
        refreshGainPresetButtons();
        refreshApplyButton();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        loadServerData();
        refreshForwardDirectionLockFromMenu();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Draws the translucent panel body, then a darker 24 px title strip and the outline. On
        // the view tab it adds either the picker or the offset preview on top.
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xE0F0F0F0);
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + 24, 0xFF303030);
        graphics.renderOutline(this.leftPos, this.topPos, this.imageWidth, this.imageHeight, 0xFF202020);
        if (activePage == PAGE_VIEW) {
            if (editingColor()) {
                renderColorPicker(graphics);
            } else {
                renderTargetOffsetPreview(graphics);
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xFFFFFF, false);
        if (activePage == PAGE_REDSTONE) {
            // Header at panel y 82; its row labels land 5 px below the redstone cells at 99 + row
            // * 23.
            renderControlTableLabels(graphics, 82);
        } else if (activePage == PAGE_MOUSE) {
            graphics.drawString(this.font, Component.translatable(key("axis")), 10, 130, 0x404040, false);
            drawFittedLabel(graphics, Component.translatable(key("max_angular_speed")), 80, 130, 121, 0x404040);
            graphics.drawString(this.font, Component.literal("P"), 205, 130, 0x404040, false);
            graphics.drawString(this.font, Component.literal("D"), 290, 130, 0x404040, false);
            String[] axes = { "pitch", "roll", "yaw" };
            for (int row = 0; row < axes.length; row++) {
                // Axis names sit 5 px below the field row tops (147 + row * 23) so the text lines
                // up with the 18 px boxes.
                graphics.drawString(this.font, Component.translatable(key("axis." + axes[row])), 10, 152 + row * 23, 0x404040, false);
            }
            // Labels for fields 9-13 use the same column and row arithmetic as their boxes in
            // init. Each wraps into at most two lines of 101 px to the left of its box.
            for (int i = 9; i < FIELD_KEYS.length; i++) {
                int relative = i - 9;
                int column = relative % 2;
                int row = relative / 2;
                drawWrappedLabel(graphics, Component.translatable(key(FIELD_KEYS[i])), 10 + column * 175, 232 + row * 23, 101, 2, 0x404040);
            }
        } else if (editingColor()) {
            graphics.drawString(this.font, Component.translatable(key(editedReticle == 0 ? "target_color" : "aircraft_color")), COLOR_X, 61, 0x404040, false);
            graphics.drawString(this.font, "HEX", 184, 138, 0x404040, false);
            // The hint turns into an error message drawn in red while the edited draft is not
            // valid.
            drawWrappedLabel(graphics, Component.translatable(key(selectedColorDraft().valid() ? "color_hint" : "color_invalid")), COLOR_X, 245, 328, 3,
                    selectedColorDraft().valid() ? 0x404040 : 0xA02020);
        } else {
            drawWrappedLabel(graphics, Component.translatable(key("camera_center_y_offset.help")), 10, 56, 340, 2, 0x404040);
            drawWrappedLabel(graphics, Component.translatable(key("mouse_target_y_offset.help")), 10, 104, 340, 2, 0x404040);
            graphics.drawString(this.font, Component.translatable(key("offset_preview")), 45, 181, 0xD8D8D8, false);
        }
    }

    /**
     * Draws a 270x120 box with faint centre lines, the aircraft crosshair at its centre and the
     * target circle moved vertically by mouseTargetYOffset times the box height. An offset of 0.1
     * puts the circle round(0.1 * 120) = 12 px below centre, and negative offsets move it up.
     */
    private void renderTargetOffsetPreview(GuiGraphics graphics) {
        int previewX = this.leftPos + 45;
        int previewY = this.topPos + 178;
        int previewWidth = 270;
        int previewHeight = 120;
        graphics.fill(previewX, previewY, previewX + previewWidth, previewY + previewHeight, 0xFF7897A8);
        graphics.renderOutline(previewX, previewY, previewWidth, previewHeight, 0xFF30383D);
        int centerX = previewX + previewWidth / 2;
        int centerY = previewY + previewHeight / 2;
        graphics.fill(previewX + 1, centerY, previewX + previewWidth - 1, centerY + 1, 0x40808080);
        graphics.fill(centerX, previewY + 1, centerX + 1, previewY + previewHeight - 1, 0x40808080);
        int targetY = centerY + (int) Math.round(mouseTargetYOffset * previewHeight);
        // Both previews use the current drafts, so picker edits show here as soon as the picker is
        // closed.
        MouseFlightControllerClient.drawAircraftCrosshairPreview(graphics, centerX, centerY, aircraftColorDraft.rgb());
        MouseFlightControllerClient.drawTargetCirclePreview(graphics, centerX, targetY, targetColorDraft.rgb());
    }

    /**
     * Builds the two reticle buttons, which open the picker for reticle 0 or 1, plus the picker's
     * hex field, reset and back buttons; refreshPage decides which are visible.
     */
    private void createReticleColorControls() {
        targetColorButton = addRenderableWidget(Button.builder(Component.empty(), button -> openColorPicker(0))
                .bounds(this.leftPos + 10, this.topPos + 150, 162, 20).build());
        aircraftColorButton = addRenderableWidget(Button.builder(Component.empty(), button -> openColorPicker(1))
                .bounds(this.leftPos + 188, this.topPos + 150, 162, 20).build());
        reticleHexField = new EditBox(this.font, this.leftPos + 184, this.topPos + 154, 154, 18,
                Component.translatable(key("color_hex")));
        // Seven characters fit an optional '#' and six hex digits. The filter checks only the
        // alphabet, not completeness, so the draft decides validity.
        reticleHexField.setMaxLength(7);
        reticleHexField.setFilter(text -> text.matches("#?[0-9a-fA-F]*"));
        reticleHexField.setResponder(text -> {
            // Skipped while updateColorControls writes the draft's own hex; otherwise that text
            // would be parsed back into the draft.
            if (!updatingColorHex && editingColor()) {
                selectedColorDraft().editHex(text);
                refreshButtons();
                refreshApplyButton();
            }
        });
        addRenderableWidget(reticleHexField);
        resetColorButton = addRenderableWidget(Button.builder(Component.translatable(key("color_reset")), button -> {
            // Resets the edited draft, then rewrites the hex field and button labels from it.
            selectedColorDraft().reset();
            updateColorControls();
        }).bounds(this.leftPos + 184, this.topPos + 183, 154, 20).build());
        // Back clears editedReticle so the view tab returns to its offset page. Draft edits stay
        // in memory and are only sent by Apply.
        backFromColorButton = addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> {
            editedReticle = -1;
            draggingHue = false;
            draggingColor = false;
            // Drops focus so the now hidden hex field does not keep receiving keystrokes.
            this.setFocused(null);
            refreshPage();
        }).bounds(this.leftPos + 184, this.topPos + 209, 154, 20).build());
    }

    /**
     * Picker mode needs both the view tab and a chosen reticle.
     */
    private boolean editingColor() {
        return activePage == PAGE_VIEW && editedReticle >= 0;
    }

    /**
     * Index 1 selects the aircraft draft; every other value, including -1, falls back to the
     * target draft.
     */
    private ReticleColorDraft selectedColorDraft() {
        return editedReticle == 1 ? aircraftColorDraft : targetColorDraft;
    }

    /**
     * Switching tabs closes the picker, stops any drag and drops focus, then refreshPage applies
     * visibility for the new page.
     */
    private void selectPage(int page) {
        activePage = page;
        editedReticle = -1;
        draggingHue = false;
        draggingColor = false;
        this.setFocused(null);
        refreshPage();
    }

    /**
     * Loads the hex field from the chosen draft before refreshPage makes it visible.
     */
    private void openColorPicker(int reticle) {
        editedReticle = reticle;
        draggingHue = false;
        draggingColor = false;
        this.setFocused(null);
        updateColorControls();
        refreshPage();
    }

    /**
     * Writes the selected draft's hex into the field under the updatingColorHex guard, then
     * refreshes the button labels (which show both hex codes) and Apply. It does nothing before
     * the colour controls exist.
     */
    private void updateColorControls() {
        if (reticleHexField == null) {
            return;
        }
        updatingColorHex = true;
        reticleHexField.setValue(selectedColorDraft().hex());
        updatingColorHex = false;
        refreshButtons();
        refreshApplyButton();
    }

    /**
     * Paints the saturation/value square as 4x4 px cells, 28 per side for COLOR_SIZE 112.
     * Saturation rises left to right and value falls top to bottom, each normalised by COLOR_SIZE
     * - 1 = 111. The hue strip uses the same steps vertically at full saturation and value.
     */
    private void renderColorPicker(GuiGraphics graphics) {
        ReticleColorDraft draft = selectedColorDraft();
        for (int y = 0; y < COLOR_SIZE; y += 4) {
            for (int x = 0; x < COLOR_SIZE; x += 4) {
                // For example, the cell at x = 56, y = 0 gets saturation 56/111 ≈ 0.50 and value
                // 1.0.
                int color = ReticleColorDraft.hsvToRgb(draft.hue(), x / (double) (COLOR_SIZE - 1), 1.0D - y / (double) (COLOR_SIZE - 1));
                graphics.fill(this.leftPos + COLOR_X + x, this.topPos + COLOR_Y + y,
                        this.leftPos + COLOR_X + x + 4, this.topPos + COLOR_Y + y + 4, 0xFF000000 | color);
            }
        }
        for (int y = 0; y < COLOR_SIZE; y += 4) {
            graphics.fill(this.leftPos + HUE_X, this.topPos + COLOR_Y + y,
                    this.leftPos + HUE_X + HUE_WIDTH, this.topPos + COLOR_Y + y + 4,
                    0xFF000000 | ReticleColorDraft.hsvToRgb(y / (double) (COLOR_SIZE - 1), 1.0D, 1.0D));
        }
        // The selection ring uses the same 111 px scale as the cells, so a click maps back to the
        // pixel where the ring is drawn; saturation 0.5 lands round(0.5 * 111) = 56 px from the
        // left edge.
        int x = this.leftPos + COLOR_X + (int) Math.round(draft.saturation() * (COLOR_SIZE - 1));
        int y = this.topPos + COLOR_Y + (int) Math.round((1.0D - draft.value()) * (COLOR_SIZE - 1));
        graphics.renderOutline(x - 3, y - 3, 7, 7, 0xFF000000);
        graphics.renderOutline(x - 2, y - 2, 5, 5, 0xFFFFFFFF);
        // The hue marker reuses y: hue 0 sits at the strip's top edge and hue 1 at 111 px below
        // it.
        y = this.topPos + COLOR_Y + (int) Math.round(draft.hue() * (COLOR_SIZE - 1));
        graphics.renderOutline(this.leftPos + HUE_X - 2, y - 2, HUE_WIDTH + 4, 5, 0xFFFFFFFF);
        graphics.renderOutline(this.leftPos + COLOR_X, this.topPos + COLOR_Y, COLOR_SIZE, COLOR_SIZE, 0xFF30383D);
        graphics.renderOutline(this.leftPos + HUE_X, this.topPos + COLOR_Y, HUE_WIDTH, COLOR_SIZE, 0xFF30383D);
        // Swatch panel right of the hue strip, with the flat colour on the left and, at panel x
        // 293, a preview of the reticle being edited.
        graphics.fill(this.leftPos + 184, this.topPos + COLOR_Y, this.leftPos + 338, this.topPos + COLOR_Y + 42, 0xFF30383D);
        graphics.fill(this.leftPos + 188, this.topPos + COLOR_Y + 4, this.leftPos + 248, this.topPos + COLOR_Y + 38, 0xFF000000 | draft.rgb());
        if (editedReticle == 0) {
            MouseFlightControllerClient.drawTargetCirclePreview(graphics, this.leftPos + 293, this.topPos + COLOR_Y + 21, draft.rgb());
        } else {
            MouseFlightControllerClient.drawAircraftCrosshairPreview(graphics, this.leftPos + 293, this.topPos + COLOR_Y + 21, draft.rgb());
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int x = adaptiveMouseX(mouseX) - this.leftPos;
        int y = adaptiveMouseY(mouseY) - this.topPos;
        if (editingColor() && loadedServerData && button == 0 && y >= COLOR_Y && y < COLOR_Y + COLOR_SIZE) {
            if (x >= COLOR_X && x < COLOR_X + COLOR_SIZE) {
                draggingColor = true;
            } else if (x >= HUE_X && x < HUE_X + HUE_WIDTH) {
                draggingHue = true;
            }
            if (draggingColor || draggingHue) {
                // Focus is dropped before the selection rewrites the hex field, so the field is
                // not left focused.
                this.setFocused(null);
                selectColor(x, y);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Maps panel-local pixels to picker values on the same 111 px scale used for drawing: x =
     * COLOR_X + 111 gives saturation 1.0 and y = COLOR_Y gives value 1.0. Positions beyond the
     * square while dragging are passed on here without clamping. Every call then refreshes the hex
     * field and labels.
     */
    private void selectColor(int x, int y) {
        if (draggingColor) {
            selectedColorDraft().selectColor((x - COLOR_X) / (double) (COLOR_SIZE - 1),
                    1.0D - (y - COLOR_Y) / (double) (COLOR_SIZE - 1));
        }
        if (draggingHue) {
            selectedColorDraft().selectHue((y - COLOR_Y) / (double) (COLOR_SIZE - 1));
        }
        updateColorControls();
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Continues only a drag begun in mouseClicked; other left-button drags go to the base
        // screen and its widgets.
        if (button == 0 && editingColor() && loadedServerData && (draggingColor || draggingHue)) {
            selectColor(adaptiveMouseX(mouseX) - this.leftPos, adaptiveMouseY(mouseY) - this.topPos);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Ends a picker drag on left release and consumes the event. It doesn't check the page,
        // since every page change already clears the flags.
        if (button == 0 && (draggingColor || draggingHue)) {
            draggingHue = false;
            draggingColor = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Draws the redstone table header: axis, max speed and P headings at headerY, with pitch, roll
     * and yaw rows 22 px below and 23 px apart. There is no D heading because refreshPage hides
     * the redstone D cells.
     */
    private void renderControlTableLabels(GuiGraphics graphics, int headerY) {
        graphics.drawString(this.font, Component.translatable(key("axis")), 10, headerY, 0x404040, false);
        drawFittedLabel(graphics, Component.translatable(key("max_angular_speed")), 80, headerY, 121, 0x404040);
        graphics.drawString(this.font, Component.literal("P"), 205, headerY, 0x404040, false);
        String[] axes = { "pitch", "roll", "yaw" };
        for (int row = 0; row < axes.length; row++) {
            graphics.drawString(this.font, Component.translatable(key("axis." + axes[row])), 10, headerY + 22 + row * 23, 0x404040, false);
        }
    }

    /**
     * One-time copy of the menu's synced config into screen state and widgets; it returns at once
     * when already done or while the menu lacks server data. Slot 13 feeds the nose distance, 26
     * and 27 the offsets, and the tables follow CONFIG_INDICES and REDSTONE_CONFIG_INDICES.
     * Numbers are written with Double.toString, so 5 shows as '5.0'.
     */
    private void loadServerData() {
        if (loadedServerData || !menu.hasServerData()) {
            return;
        }
        // Set first, so the refresh helpers and field responders fired below already see loaded
        // data and enable the widgets.
        loadedServerData = true;
        defaultEnabled = menu.isDefaultEnabled();
        syncRedstoneMaxAngularVelocity = menu.isRedstoneMaxAngularVelocitySynchronized();
        noseCrosshairDistance = menu.getConfigDouble(13);
        if (noseCrosshairDistanceSlider != null) {
            noseCrosshairDistanceSlider.setDistance(noseCrosshairDistance);
        }
        bodyForwardFacing = BodyForwardFacing.fromControlIndex(menu.getBodyForwardIndex());
        forwardDirectionLocked = menu.isForwardDirectionLocked();
        sableCameraCenterYOffset = menu.getConfigDouble(26);
        mouseTargetYOffset = menu.getConfigDouble(27);
        targetColorDraft.setRgb(menu.getTargetReticleColor());
        aircraftColorDraft.setRgb(menu.getAircraftReticleColor());
        updateColorControls();
        // Writes both offset texts with responders muted and positions both sliders from the fresh
        // values.
        syncOffsetWidgets();
        // Each setValue fires onConfigEdited. With sync on, mouse speeds copy into redstone cells
        // here, the redstone loop then overwrites them, and the sync call afterwards copies them
        // back, so the mouse speeds win.
        for (int i = 0; i < fields.length; i++) {
            fields[i].setValue(Double.toString(menu.getConfigDouble(CONFIG_INDICES[i])));
        }
        for (int i = 0; i < redstoneFields.length; i++) {
            redstoneFields[i].setValue(Double.toString(menu.getConfigDouble(REDSTONE_CONFIG_INDICES[i])));
        }
        if (syncRedstoneMaxAngularVelocity) {
            syncRedstoneVelocityFields();
        }
        refreshButtons();
        refreshPage();
        refreshGainPresetButtons();
        refreshApplyButton();
    }

    /**
     * Recomputes toggle, colour and tab labels from current state. Each widget is null-checked
     * because this can run before init has created it.
     */
    private void refreshButtons() {
        if (targetColorButton != null) {
            targetColorButton.setMessage(Component.translatable(key("target_color.button"), targetColorDraft.hex()));
            aircraftColorButton.setMessage(Component.translatable(key("aircraft_color.button"), aircraftColorDraft.hex()));
        }
        if (defaultEnabledButton != null) {
            defaultEnabledButton.setMessage(Component.translatable(key(defaultEnabled ? "default.on" : "default.off")));
        }
        if (bodyForwardButton != null) {
            bodyForwardButton.setMessage(Component.translatable(key("forward." + bodyForwardFacing.serializedName())));
            // The facing button works only on the mouse page while the server has not locked the
            // direction; refreshPage applies the same rule.
            bodyForwardButton.active = activePage == PAGE_MOUSE && !forwardDirectionLocked;
        }
        if (mouseModeButton != null) {
            mouseModeButton.setMessage(Component.translatable(key(activePage == PAGE_MOUSE ? "tab.mouse.selected" : "tab.mouse")));
        }
        if (redstoneModeButton != null) {
            redstoneModeButton.setMessage(Component.translatable(key(activePage == PAGE_REDSTONE ? "tab.redstone.selected" : "tab.redstone")));
        }
        if (viewModeButton != null) {
            viewModeButton.setMessage(Component.translatable(key(activePage == PAGE_VIEW ? "tab.view.selected" : "tab.view")));
        }
        if (syncRedstoneMaxAngularVelocityButton != null) {
            syncRedstoneMaxAngularVelocityButton.setMessage(Component.translatable(key(syncRedstoneMaxAngularVelocity ? "sync_max_angular_speed.on" : "sync_max_angular_speed.off")));
        }
    }

    /**
     * The single place that decides visibility and enabled state for page-specific widgets. Hidden
     * widgets are also made inactive. View page widgets, the sync toggle and the colour controls
     * additionally stay inactive until loadedServerData.
     */
    private void refreshPage() {
        boolean mousePage = activePage == PAGE_MOUSE;
        boolean redstonePage = activePage == PAGE_REDSTONE;
        boolean viewTab = activePage == PAGE_VIEW;
        boolean colorPage = editingColor();
        boolean viewPage = viewTab && !colorPage;
        if (defaultEnabledButton != null) {
            defaultEnabledButton.visible = mousePage;
            defaultEnabledButton.active = mousePage;
        }
        if (bodyForwardButton != null) {
            bodyForwardButton.visible = mousePage;
            bodyForwardButton.active = mousePage && !forwardDirectionLocked;
        }
        if (noseCrosshairDistanceSlider != null) {
            noseCrosshairDistanceSlider.visible = mousePage;
            noseCrosshairDistanceSlider.active = mousePage;
        }
        for (EditBox field : fields) {
            if (field != null) {
                field.visible = mousePage;
                field.active = mousePage;
            }
        }

        // Redstone D cells (2, 5, 8) are always hidden. Max speed cells (0, 3, 6) are visible but
        // read-only while sync copies them from the mouse page.
        for(int i = 0; i < redstoneFields.length; i++) {
            EditBox field = redstoneFields[i];
            if (field != null) {
                boolean derivativeField = isRedstoneDerivativeField(i);
                field.visible = redstonePage && !derivativeField;
                field.active = field.visible && (!syncRedstoneMaxAngularVelocity || !isRedstoneVelocityField(i));
            }
        }

        if (syncRedstoneMaxAngularVelocityButton != null) {
            syncRedstoneMaxAngularVelocityButton.visible = redstonePage;
            syncRedstoneMaxAngularVelocityButton.active = redstonePage && loadedServerData;
        }

        if (this.cameraCenterYOffsetSlider != null) {
            this.cameraCenterYOffsetSlider.visible = viewPage;
            this.cameraCenterYOffsetSlider.active = viewPage && this.loadedServerData;
        }

        if (this.mouseTargetYOffsetSlider != null) {
            this.mouseTargetYOffsetSlider.visible = viewPage;
            this.mouseTargetYOffsetSlider.active = viewPage && this.loadedServerData;
        }

        if (this.cameraCenterYOffsetField != null) {
            this.cameraCenterYOffsetField.visible = viewPage;
            this.cameraCenterYOffsetField.active = viewPage && this.loadedServerData;
        }

        if (this.mouseTargetYOffsetField != null) {
            this.mouseTargetYOffsetField.visible = viewPage;
            this.mouseTargetYOffsetField.active = viewPage && this.loadedServerData;
        }
        if (mouseModeButton != null) {
            mouseModeButton.active = !mousePage;
        }
        if (redstoneModeButton != null) {
            redstoneModeButton.active = !redstonePage;
        }
        if (viewModeButton != null) {
            viewModeButton.active = !viewTab;
        }
        // The reticle buttons show only on the offset view, not inside the picker.
        for (Button button : new Button[] {targetColorButton, aircraftColorButton}) {
            if (button != null) {
                button.visible = viewPage;
                button.active = viewPage && loadedServerData;
            }
        }
        for (AbstractWidget widget : new AbstractWidget[] {reticleHexField, resetColorButton, backFromColorButton}) {
            if (widget != null) {
                widget.visible = colorPage;
                widget.active = colorPage && loadedServerData;
            }
        }
        // Presets show on the mouse and redstone pages. On the redstone page they move up to panel
        // y 54, the row the enable and facing buttons use on the mouse page.
        if (agilePresetButton != null) {
            boolean presetsVisible = !viewTab;
            agilePresetButton.visible = presetsVisible;
            steadyPresetButton.visible = presetsVisible;
            int presetY = this.topPos + (mousePage ? 102 : 54);
            agilePresetButton.setY(presetY);
            steadyPresetButton.setY(presetY);
        }
        refreshButtons();
        refreshGainPresetButtons();
    }

    /**
     * Runs each tick after loading. While the menu reports the direction locked, the local facing
     * is forced to the server's. While it is unlocked, the player's unsent choice is kept even if
     * it differs. Labels refresh only when the lock or facing actually changed.
     */
    private void refreshForwardDirectionLockFromMenu() {
        if (!loadedServerData) {
            return;
        }
        boolean locked = menu.isForwardDirectionLocked();
        BodyForwardFacing serverFacing = BodyForwardFacing.fromControlIndex(menu.getBodyForwardIndex());
        boolean facingChanged = locked && bodyForwardFacing != serverFacing;
        boolean lockChanged = forwardDirectionLocked != locked;
        if (facingChanged) {
            bodyForwardFacing = serverFacing;
        }
        if (lockChanged || facingChanged) {
            forwardDirectionLocked = locked;
            refreshButtons();
        }
    }


    /**
     * Enables Apply only when data has loaded, every mouse and redstone field and both offset
     * fields parse to a finite number, and both colour drafts are valid; apply repeats these
     * checks.
     */
    private void refreshApplyButton() {
        if (applyButton == null) {
            return;
        }
        boolean valid = loadedServerData;
        for (EditBox field : fields) {
            valid &= field != null && parse(field.getValue()) != null;
        }

        for(EditBox field : redstoneFields) {
            valid &= field != null && parse(field.getValue()) != null;
        }

        valid &= cameraCenterYOffsetField != null && parse(cameraCenterYOffsetField.getValue()) != null;
        valid &= mouseTargetYOffsetField != null && parse(mouseTargetYOffsetField.getValue()) != null;
        valid &= targetColorDraft.valid() && aircraftColorDraft.valid();
        applyButton.active = valid;
    }

    /**
     * Builds a 64 px offset field with a 12-character limit and the numeric filter; the caller
     * attaches the responder.
     */
    private EditBox offsetField(int x, int y, String translationKey) {
        EditBox field = new EditBox(this.font, x, y, 64, 18, Component.translatable(translationKey));
        field.setMaxLength(12);
        field.setFilter(MouseFlightControllerScreen::isNumberCandidate);
        return field;
    }

    /**
     * Pushes the stored offsets into the text fields (camera value as is, target as a percent)
     * with responders muted, then moves the sliders, whose setters clamp and may round the stored
     * values again.
     */
    private void syncOffsetWidgets() {
        updatingOffsetInputs = true;
        if (cameraCenterYOffsetField != null) {
            cameraCenterYOffsetField.setValue(formatOneDecimal(sableCameraCenterYOffset));
        }
        if (mouseTargetYOffsetField != null) {
            mouseTargetYOffsetField.setValue(formatOneDecimal(mouseTargetYOffset * 100.0D));
        }
        updatingOffsetInputs = false;
        if (cameraCenterYOffsetSlider != null) {
            cameraCenterYOffsetSlider.setOffset(sableCameraCenterYOffset);
        }
        if (mouseTargetYOffsetSlider != null) {
            mouseTargetYOffsetSlider.setOffset(mouseTargetYOffset);
        }
    }

    /**
     * Text that parses moves the stored offset and slider after rounding and clamping, but the
     * field keeps the typed text. For example, '0.26' stays visible while 0.3 is stored, if that
     * lies within the bounds. Unparsable text keeps the previous value and only updates Apply.
     */
    private void onCameraCenterYOffsetEdited(String text) {
        if (updatingOffsetInputs) {
            return;
        }
        Double parsed = parse(text);
        if (parsed != null) {
            sableCameraCenterYOffset = clampCameraCenterYOffset(parsed);
            if (cameraCenterYOffsetSlider != null) {
                cameraCenterYOffsetSlider.setOffset(sableCameraCenterYOffset);
            }
        }
        refreshApplyButton();
    }

    private void onMouseTargetYOffsetEdited(String text) {
        if (updatingOffsetInputs) {
            return;
        }
        // Field text is a percentage: '12.5' becomes 0.125 before clamping to the block entity's
        // bounds.
        Double parsedPercent = parse(text);
        if (parsedPercent != null) {
            mouseTargetYOffset = Mth.clamp(parsedPercent.doubleValue() / 100.0D,
                    MouseFlightControllerBlockEntity.MIN_MOUSE_TARGET_Y_OFFSET, MouseFlightControllerBlockEntity.MAX_MOUSE_TARGET_Y_OFFSET);
            if (mouseTargetYOffsetSlider != null) {
                mouseTargetYOffsetSlider.setOffset(mouseTargetYOffset);
            }
        }
        refreshApplyButton();
    }

    /**
     * Used by the slider: rewrites the field from the stored value with the responder muted, so it
     * doesn't feed the text straight back into the slider.
     */
    private void updateCameraCenterYOffsetField() {
        if (cameraCenterYOffsetField == null) {
            return;
        }
        updatingOffsetInputs = true;
        cameraCenterYOffsetField.setValue(formatOneDecimal(sableCameraCenterYOffset));
        updatingOffsetInputs = false;
        refreshApplyButton();
    }

    private void updateMouseTargetYOffsetField() {
        if (mouseTargetYOffsetField == null) {
            return;
        }
        updatingOffsetInputs = true;
        mouseTargetYOffsetField.setValue(formatOneDecimal(mouseTargetYOffset * 100.0D));
        updatingOffsetInputs = false;
        refreshApplyButton();
    }

    /**
     * Rounds to one decimal, then clamps. For example, 1.26 becomes round(12.6) / 10 = 1.3 before
     * the bounds apply.
     */
    private static double clampCameraCenterYOffset(double value) {
        return Mth.clamp(Math.round(value * 10.0D) / 10.0D,
                MouseFlightControllerBlockEntity.MIN_SABLE_CAMERA_CENTER_Y_OFFSET, MouseFlightControllerBlockEntity.MAX_SABLE_CAMERA_CENTER_Y_OFFSET);
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator, so the text parses back with
     * Double.parseDouble whatever the player's locale.
     */
    private static String formatOneDecimal(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * The click handler captures the preset arrays; buttons start at panel y 102, and refreshPage
     * may move them.
     */
    private Button gainPresetButton(String translationKey, double[] gains, double maxRollAcceleration, int x) {
        return Button.builder(Component.translatable(translationKey), button -> applyGainPreset(gains, maxRollAcceleration))
                .bounds(x, this.topPos + 102, 162, 20).build();
    }

    /**
     * Writes the six preset gains into the mouse P/D fields, the three P gains into the redstone P
     * cells, and the roll acceleration into max_roll_accel. Max speed fields are not touched, so
     * no sync copying happens.
     */
    private void applyGainPreset(double[] gains, double maxRollAcceleration) {
        for (int i = 0; i < PRESET_GAIN_FIELD_INDICES.length; i++) {
            int fieldIndex = PRESET_GAIN_FIELD_INDICES[i];
            String value = Double.toString(gains[i]);
            fields[fieldIndex].setValue(value);
        }

        for(int i = 0; i < REDSTONE_PRESET_GAIN_FIELD_INDICES.length; i++) {
            redstoneFields[REDSTONE_PRESET_GAIN_FIELD_INDICES[i]].setValue(Double.toString(gains[REDSTONE_PRESET_GAIN_VALUE_INDICES[i]]));
        }

        fields[PRESET_ROLL_ACCELERATION_FIELD_INDEX].setValue(Double.toString(maxRollAcceleration));
        refreshGainPresetButtons();
        refreshApplyButton();
    }

    /**
     * Runs on every text change. With sync on, an edit to a mouse max speed field (0, 3 or 6) is
     * copied into the redstone cell with the same index. That copy fires this method again with
     * redstoneField true, which only refreshes.
     */
    private void onConfigEdited(int fieldIndex, boolean redstoneField) {
        if (!redstoneField && syncRedstoneMaxAngularVelocity && isMouseVelocityField(fieldIndex)) {
            int redstoneFieldIndex = switch (fieldIndex) {
                case 0 -> 0;
                case 3 -> 3;
                case 6 -> 6;
                default -> 0;
            };
            redstoneFields[redstoneFieldIndex].setValue(fields[fieldIndex].getValue());
        }

        refreshGainPresetButtons();
        refreshApplyButton();
    }

    /**
     * Copies raw text, not parsed values, so unparsable mouse text also lands in the redstone
     * cells and keeps Apply disabled.
     */
    private void syncRedstoneVelocityFields() {
        for (int fieldIndex : new int[] {0, 3, 6}) {
            redstoneFields[fieldIndex].setValue(fields[fieldIndex].getValue());
        }
    }

    /**
     * Max speed column of the mouse axis table: pitch, roll and yaw rows.
     */
    private static boolean isMouseVelocityField(int fieldIndex) {
        return fieldIndex == 0 || fieldIndex == 3 || fieldIndex == 6;
    }

    /**
     * Max speed column of the redstone table, which is locked while sync is on.
     */
    private static boolean isRedstoneVelocityField(int fieldIndex) {
        return fieldIndex == 0 || fieldIndex == 3 || fieldIndex == 6;
    }

    /**
     * D column of the redstone table, which refreshPage never shows.
     */
    private static boolean isRedstoneDerivativeField(int fieldIndex) {
        return fieldIndex == 2 || fieldIndex == 5 || fieldIndex == 8;
    }

    /**
     * A preset button is enabled only off the view tab, after data has loaded, and while the
     * fields don't already hold that preset, so pressing it greys it out.
     */
    private void refreshGainPresetButtons() {
        if (agilePresetButton == null || steadyPresetButton == null) {
            return;
        }
        boolean presetsAvailable = activePage != PAGE_VIEW && loadedServerData;
        agilePresetButton.active = presetsAvailable && !matchesGainPreset(AGILE_GAINS, AGILE_MAX_ROLL_ACCELERATION);
        steadyPresetButton.active = presetsAvailable && !matchesGainPreset(STEADY_GAINS, STEADY_MAX_ROLL_ACCELERATION);
    }

    /**
     * Compares parsed numbers, not text, so '5' and '5.0' both match 5.0. Any empty or unparsable
     * field counts as no match, and Double.compare uses no tolerance.
     */
    private boolean matchesGainPreset(double[] gains, double maxRollAcceleration) {
        for(int i = 0; i < PRESET_GAIN_FIELD_INDICES.length; ++i) {
            int fieldIndex = PRESET_GAIN_FIELD_INDICES[i];
            Double mouseValue = fields[fieldIndex] == null ? null : parse(fields[fieldIndex].getValue());
            if (mouseValue == null || Double.compare(mouseValue, gains[i]) != 0) {
                return false;
            }
        }

        for(int i = 0; i < REDSTONE_PRESET_GAIN_FIELD_INDICES.length; ++i) {
            int fieldIndex = REDSTONE_PRESET_GAIN_FIELD_INDICES[i];
            Double redstoneValue = redstoneFields[fieldIndex] == null ? null : parse(redstoneFields[fieldIndex].getValue());
            if (redstoneValue == null || Double.compare(redstoneValue, gains[REDSTONE_PRESET_GAIN_VALUE_INDICES[i]]) != 0) {
                return false;
            }
        }

        Double rollAcceleration = fields[PRESET_ROLL_ACCELERATION_FIELD_INDEX] == null ? null : parse(fields[PRESET_ROLL_ACCELERATION_FIELD_INDEX].getValue());
        return rollAcceleration != null && Double.compare(rollAcceleration, maxRollAcceleration) == 0;
    }

    /**
     * Re-validates everything and returns silently on the first failure, leaving the screen open.
     * Offsets are re-read from their text fields and normalised the same way as the live
     * responders.
     */
    private void apply() {
        if (!loadedServerData || !targetColorDraft.valid() || !aircraftColorDraft.valid()) {
            return;
        }
        double[] values = new double[fields.length];
        double[] redstoneValues = new double[redstoneFields.length];

        for(int i = 0; i < fields.length; i++) {
            Double value = parse(fields[i].getValue());
            if (value == null) {
                return;
            }

            values[i] = value;
        }

        for(int i = 0; i < redstoneFields.length; i++) {
            Double value = parse(redstoneFields[i].getValue());
            if (value == null) {
                return;
            }

            redstoneValues[i] = value;
        }

        Double cameraOffsetInput = parse(cameraCenterYOffsetField.getValue());
        Double targetOffsetPercentInput = parse(mouseTargetYOffsetField.getValue());
        if (cameraOffsetInput == null || targetOffsetPercentInput == null) {
            return;
        }

        sableCameraCenterYOffset = clampCameraCenterYOffset(cameraOffsetInput);
        mouseTargetYOffset = Mth.clamp(targetOffsetPercentInput.doubleValue() / 100.0D,
                MouseFlightControllerBlockEntity.MIN_MOUSE_TARGET_Y_OFFSET, MouseFlightControllerBlockEntity.MAX_MOUSE_TARGET_Y_OFFSET);

        // After block position, enable flag and facing index, the doubles follow the menu's config
        // slot order 0-27. Slots 0 and 1 are passed back from the menu unchanged, 2-12 come from
        // the mouse gain and limit fields, and 13 is the nose distance. 14-16 are the mouse max
        // speeds, 17-25 the redstone cells per REDSTONE_CONFIG_INDICES, and 26-27 the offsets. The
        // sync flag and both colours end the payload.
        PacketDistributor.sendToServer(new SetMouseFlightControllerConfigPayload(menu.getBlockPos(), defaultEnabled,
                bodyForwardFacing.controlIndex(),
                menu.getConfigDouble(0), menu.getConfigDouble(1), values[1], values[2], values[7], values[8], values[4],
                values[5], values[9], values[10], values[11], values[12], values[13], noseCrosshairDistance, values[0],
                values[6], values[3], redstoneValues[1], redstoneValues[2], redstoneValues[7], redstoneValues[8], redstoneValues[4],
                redstoneValues[5], redstoneValues[0], redstoneValues[6], redstoneValues[3], sableCameraCenterYOffset,
                mouseTargetYOffset, syncRedstoneMaxAngularVelocity, targetColorDraft.rgb(), aircraftColorDraft.rgb()));
        // The screen closes right after sending and does not wait for a reply.
        onClose();
    }

    /**
     * Prefixes every screen-specific translation key; shared keys such as apply, cancel and
     * presets are written out in full at their call sites.
     */
    private static String key(String suffix) {
        return "screen.create_flight_control.mouse_flight_controller." + suffix;
    }

    /**
     * Returns null for empty or malformed text and for non-finite results. For example, '1e400'
     * parses to infinity and is rejected just like '-'.
     */
    private static Double parse(String text) {
        try {
            double value = Double.parseDouble(text);
            return Double.isFinite(value) ? value : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Character filter for numeric fields, allowing digits, '.', '+', '-', 'e' and 'E'. It accepts
     * the empty string, so a field can be cleared while typing.
     */
    private static boolean isNumberCandidate(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!Character.isDigit(c) && c != '.' && c != '-' && c != '+' && c != 'e' && c != 'E') {
                return false;
            }
        }
        return true;
    }

    /**
     * Slider over the block entity's camera centre offset range. Its 0..1 value maps linearly onto
     * MIN..MAX, and each user change writes the rounded offset back into the enclosing screen's
     * text field.
     */
    private final class CameraCenterYOffsetSlider extends AbstractSliderButton {
        private static final double MIN = MouseFlightControllerBlockEntity.MIN_SABLE_CAMERA_CENTER_Y_OFFSET;
        private static final double MAX = MouseFlightControllerBlockEntity.MAX_SABLE_CAMERA_CENTER_Y_OFFSET;

        private CameraCenterYOffsetSlider(int x, int y, int width, int height) {
            // The starting position comes from the current stored offset, so a rebuilt slider
            // keeps its place.
            super(x, y, width, height, Component.empty(), (sableCameraCenterYOffset - MIN) / (MAX - MIN));
            updateMessage();
        }

        /**
         * External setter: updates state and label but not the text field, so a field responder
         * calling it cannot loop back into the field.
         */
        private void setOffset(double offset) {
            sableCameraCenterYOffset = clampCameraCenterYOffset(offset);
            this.value = (sableCameraCenterYOffset - MIN) / (MAX - MIN);
            updateMessage();
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!isHovered()) {
                return false;
            }
            // Each scroll notch moves 0.10 in offset units; the step is divided by the range to
            // convert it into slider units, then clamped to 0..1.
            this.value = Mth.clamp(this.value + scrollY * 0.10D / (MAX - MIN), 0.0D, 1.0D);
            applyValue();
            updateMessage();
            return true;
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable(key("camera_center_y_offset"), formatOneDecimal(sableCameraCenterYOffset)));
        }

        @Override
        protected void applyValue() {
            // Snaps the dragged position to one decimal and moves the knob to match, then rewrites
            // the text field.
            sableCameraCenterYOffset = clampCameraCenterYOffset(MIN + this.value * (MAX - MIN));
            this.value = (sableCameraCenterYOffset - MIN) / (MAX - MIN);
            updateCameraCenterYOffsetField();
        }
    }

    /**
     * Slider for the mouse target offset fraction over the block entity's bounds; its label and
     * text field show the value as a percent.
     */
    private final class MouseTargetYOffsetSlider extends AbstractSliderButton {
        private static final double MIN = MouseFlightControllerBlockEntity.MIN_MOUSE_TARGET_Y_OFFSET;
        private static final double MAX = MouseFlightControllerBlockEntity.MAX_MOUSE_TARGET_Y_OFFSET;

        private MouseTargetYOffsetSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.empty(), (mouseTargetYOffset - MIN) / (MAX - MIN));
            updateMessage();
        }

        private void setOffset(double offset) {
            mouseTargetYOffset = Mth.clamp(offset, MIN, MAX);
            this.value = (mouseTargetYOffset - MIN) / (MAX - MIN);
            updateMessage();
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!isHovered()) {
                return false;
            }
            // Each notch moves the fraction by 0.001, shown as 0.1 percent.
            this.value = Mth.clamp(this.value + scrollY * 0.001D / (MAX - MIN), 0.0D, 1.0D);
            applyValue();
            updateMessage();
            return true;
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable(key("mouse_target_y_offset"), formatOneDecimal(mouseTargetYOffset * 100.0D)));
        }

        @Override
        protected void applyValue() {
            // Rounds the fraction to three decimals, which is one decimal of the shown percent.
            // For example, 0.12345 becomes 0.123, shown as 12.3.
            mouseTargetYOffset = Mth.clamp(Math.round((MIN + this.value * (MAX - MIN)) * 1000.0D) / 1000.0D, MIN, MAX);
            this.value = (mouseTargetYOffset - MIN) / (MAX - MIN);
            updateMouseTargetYOffsetField();
        }
    }

    private final class NoseCrosshairDistanceSlider extends AbstractSliderButton {
        private static final double MAX_DISTANCE = 1024.0D;

        private NoseCrosshairDistanceSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.empty(), noseCrosshairDistance / MAX_DISTANCE);
            updateMessage();
        }

        private void setDistance(double distance) {
            noseCrosshairDistance = Mth.clamp(distance, 0.0D, MAX_DISTANCE);
            this.value = noseCrosshairDistance / MAX_DISTANCE;
            updateMessage();
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!isHovered()) {
                return false;
            }
            // A notch changes the value by 1/1024, which is one distance unit.
            this.value = Mth.clamp(this.value + scrollY / MAX_DISTANCE, 0.0D, 1.0D);
            applyValue();
            updateMessage();
            return true;
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable(key("crosshair_distance"), Long.valueOf(Math.round(noseCrosshairDistance))));
        }

        @Override
        protected void applyValue() {
            // Rounds to whole units, so a slider value of 0.0625 gives 64.
            noseCrosshairDistance = Math.round(this.value * MAX_DISTANCE);
        }
    }
}
