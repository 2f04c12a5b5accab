/*
 * Edits the settings of a smart vector thruster block through its container menu, holding one set
 * of values as last read from the server and a second set as the player's local draft. Every
 * control stays inactive until the menu reports server data; a per-tick poll then copies that data
 * into both sets once and pushes the draft into the widgets. Buttons and slider callbacks change
 * only the draft. Confirm sends one payload per field that differs from the server copy and closes
 * the screen, while cancel closes without sending anything. The control-mode preset slider takes
 * over all mouse and key input while its popup is open, and the row layout moves up when the
 * half-angle control is hidden and down when the small idle-angle sliders are shown.
 */
package ace.flight.neoforge.client;

import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.block.SmartVectorThrusterMenu;
import ace.flight.control.ActuatorControlMode;
import ace.flight.neoforge.client.widget.BrassPresetSlider;
import ace.flight.network.SetSmartVectorThrusterControlModePayload;
import ace.flight.network.SetSmartVectorThrusterDefaultEnabledPayload;
import ace.flight.network.SetSmartVectorThrusterFlameColorPayload;
import ace.flight.network.SetSmartVectorThrusterFlameLengthPayload;
import ace.flight.network.SetSmartVectorThrusterFlameModePayload;
import ace.flight.network.SetSmartVectorThrusterHalfAnglePayload;
import ace.flight.network.SetSmartVectorThrusterNozzleRotationSpeedPayload;
import ace.flight.network.SetSmartVectorThrusterSmallIdleAnglesPayload;
import ace.flight.network.SetSmartVectorThrusterSoundVolumePayload;
import ace.flight.network.SetSmartVectorThrusterThrustLimitPayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Screen for one thruster menu. Widget fields are rebuilt on every init, while the server and
 * draft value fields persist across re-inits.
 */
public class SmartVectorThrusterScreen extends AdaptiveContainerScreen<SmartVectorThrusterMenu> {
    /**
     * Width of the colour swatch drawn in renderBg and the gap before the reset button. The button
     * therefore starts 18 + 20 + 4 = 42 px from the panel's left edge.
     */
    private static final int SWATCH_W = 20, SWATCH_GAP = 4;

    /**
     * Base row offsets from topPos, assuming the half-angle slider is shown and the idle-angle
     * sliders are hidden. Rows are 24 px apart, fitting a 20 px widget plus a 4 px gap. The
     * confirm row sits 36 px below the control-mode row because that row draws a second label line
     * at +19.
     */
    private static final int ROW_DEFAULT_ENABLED = 28;
    private static final int ROW_FLAME_MODE = 52;
    private static final int ROW_HALF_ANGLE = 76;
    private static final int ROW_NOZZLE_ROT_SPEED = 100;
    private static final int ROW_FLAME_LENGTH = 124;
    private static final int ROW_SOUND_VOLUME = 148;
    private static final int ROW_THRUST_LIMIT = 172;
    private static final int ROW_FLAME_COLOR = 196;
    private static final int ROW_CONTROL_MODE = 220;
    private static final int ROW_CONFIRM_CANCEL = 256;
    /**
     * Texture handed to the control-mode preset slider together with the per-option coordinates
     * given in init.
     */
    private static final ResourceLocation MODE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "create_flight_control", "textures/gui/attitude_hold_block.png");

    // 锁定始终生效/始终不生效 切换
    private Button defaultEnabledButton;

    // 喷焰样式（粒子/喷锥）
    private Button flameModeButton;

    // 推进器 half-angle
    private HalfAngleSlider halfAngleSlider;

    // 喷管旋转速度（度/秒）
    private NozzleRotationSpeedSlider nozzleRotationSpeedSlider;

    // 待机小角度：偏航/俯仰（度）
    private SmallIdleAngleSlider smallIdleYawSlider;
    private SmallIdleAngleSlider smallIdlePitchSlider;

    // 喷焰长度/声音音量
    private FlameLengthSlider flameLengthSlider;
    private SoundVolumeSlider soundVolumeSlider;
    private ThrustLimitSlider thrustLimitSlider;

    // 喷焰颜色重置
    private Button resetFlameColorButton;
    /**
     * Confirm and cancel are active from the start; confirm itself does nothing until server data
     * has loaded.
     */
    private Button confirmButton, cancelButton;
    /**
     * Preset slider for the control mode. Its selection is mirrored in localControlMode through
     * selectControlMode.
     */
    private BrassPresetSlider controlModeInput;
    /**
     * Server copy of the control mode; confirm compares the draft against it to decide whether to
     * send.
     */
    private ActuatorControlMode serverControlMode = ActuatorControlMode.SMART;
    private ActuatorControlMode localControlMode = ActuatorControlMode.SMART;
    /**
     * Filled by the preset slider's tooltip callback while widgets render, and cleared at the
     * start of every render so an old tooltip does not persist.
     */
    private List<Component> modeTooltip = List.of();

    // ---------- 服务端快照 ----------
    private boolean serverDefaultEnabled = true;
    /**
     * These defaults are placeholders until loadValuesFromMenuIfReady overwrites them, and confirm
     * refuses to send before that point.
     */
    private int serverHalfAngle = 0;
    private int serverFlameMode = 0; // 0 particle, 1 cone
    private int serverFlameColor = SmartVectorThrusterBlockEntity.DEFAULT_FLAME_COLOR;
    private int serverNozzleRotSpeedDeg = 270;
    private int serverSmallIdleYawDeg = Math.round(0.0f);
    private int serverSmallIdlePitchDeg = Math.round(0.0f);
    /**
     * Flame length and sound volume are stored in hundredths, so 100 means a multiplier of 1.00.
     */
    private int serverFlameLenCenti = 100;
    private int serverSoundVolumeCenti = 100;
    /**
     * Maximum thrust as an int, rounded from the block entity constant and later replaced by the
     * menu's value.
     */
    private int serverMaxThrustPn = Math.round(SmartVectorThrusterBlockEntity.MAX_THRUST);
    /**
     * The limit is kept as an absolute thrust value, not a fraction. It is converted from the
     * menu's hundredths on load and back to a 0–1 multiplier on confirm.
     */
    private int serverThrustLimitPn = serverMaxThrustPn;

    // ---------- 本地草稿 ----------
    private boolean localDefaultEnabled = true;
    /**
     * Draft values written by the widgets; confirm compares each one with its server counterpart.
     */
    private int localHalfAngle = 0;
    private int localFlameMode = 0; // 0 particle, 1 cone
    private int localFlameColor = SmartVectorThrusterBlockEntity.DEFAULT_FLAME_COLOR;
    private int localNozzleRotSpeedDeg = 270;
    private int localSmallIdleYawDeg = Math.round(0.0f);
    private int localSmallIdlePitchDeg = Math.round(0.0f);
    private int localFlameLenCenti = 100;
    private int localSoundVolumeCenti = 100;
    /**
     * Field initialisers run in order, so this copies the already initialised serverMaxThrustPn
     * and starts the draft at full thrust.
     */
    private int localThrustLimitPn = serverMaxThrustPn;

    /**
     * Set once, when the menu first reports data, and never cleared. It lets a re-run of init
     * restore the draft instead of re-reading the menu, and it gates both confirm and widget
     * activation.
     */
    private boolean loadedServerData = false;
    /**
     * True when the menu reports a fixed half-angle. The half-angle slider is then hidden, its
     * value is never sent, and the rows below it move up 24 px.
     */
    private boolean hideHalfAngle = false;
    /**
     * When true, the yaw and pitch idle sliders take the two rows under the nozzle speed slider
     * and push everything below them down 48 px.
     */
    private boolean showSmallIdleAngles = false;

    /**
     * Set by applyDraftToWidgets around its slider updates. While it is true, every on...Changed
     * handler returns without touching the draft.
     */
    private boolean loadingValues = false;

    /**
     * Base panel size is 176 x 280; applyHalfAngleVisibilityAndLayout later recomputes imageHeight
     * from the two layout flags.
     */
    public SmartVectorThrusterScreen(SmartVectorThrusterMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 176;
        this.imageHeight = 280;
        this.titleLabelX = 10;
        this.titleLabelY = 10;
    }

    @Override
    protected void init() {
        // Every widget below is placed relative to leftPos and topPos, so the superclass init has
        // to run first.
        super.init();

        // Three options in the order SMART, PLAYER, COMPUTER, with SMART as the default label. The
        // release hint names the right mouse button when button is 1 and the left one otherwise.
        // Selection goes to selectControlMode, and hover text goes to modeTooltip.
        controlModeInput = new BrassPresetSlider(
                leftPos + 119,
                topPos + ROW_CONTROL_MODE,
                MODE_TEXTURE,
                Component.translatable("screen.create_flight_control.smart_vector_thruster.control_mode"),
                List.of(
                        new BrassPresetSlider.Option(controlModeLabel(ActuatorControlMode.SMART), 233, 191),
                        new BrassPresetSlider.Option(controlModeLabel(ActuatorControlMode.PLAYER), 233, 206),
                        new BrassPresetSlider.Option(controlModeLabel(ActuatorControlMode.COMPUTER), 233, 221)
                ),
                controlModeLabel(ActuatorControlMode.SMART),
                Component.translatable("screen.create_flight_control.common.preset.hold_hint"),
                button -> Component.translatable(
                        "screen.create_flight_control.common.preset.release_hint",
                        Component.translatable(button == 1 ? "key.mouse.right" : "key.mouse.left")
                ),
                Component.translatable("screen.create_flight_control.common.preset.keyboard_hint"),
                this::selectControlMode,
                lines -> modeTooltip = lines
        );
        // Inactive until server data arrives; applyDraftToWidgets turns this and the other value
        // controls on.
        controlModeInput.active = false;
        addRenderableWidget(controlModeInput);

        defaultEnabledButton = Button
                .builder(defaultEnabledLabel(localDefaultEnabled), b -> toggleDefaultEnabled())
                .bounds(leftPos + 18, topPos + ROW_DEFAULT_ENABLED, 140, 20)
                .build();
        defaultEnabledButton.active = false;

        flameModeButton = Button
                .builder(flameModeLabel(localFlameMode), b -> cycleFlameMode())
                .bounds(leftPos + 18, topPos + ROW_FLAME_MODE, 140, 20)
                .build();
        flameModeButton.active = false;

        // Each slider's initial value here is only a placeholder that applyDraftToWidgets replaces
        // with the draft.
        halfAngleSlider = new HalfAngleSlider(leftPos + 18, topPos + ROW_HALF_ANGLE, 140, 20, 0);
        halfAngleSlider.active = false;

        nozzleRotationSpeedSlider = new NozzleRotationSpeedSlider(
                leftPos + 18, topPos + ROW_NOZZLE_ROT_SPEED, 140, 20,
                270);
        nozzleRotationSpeedSlider.active = false;

        // The yaw slider shares the flame-length base row and the pitch slider shares the
        // sound-volume base row. Both start hidden, and when they are shown the layout moves flame
        // length and every later row down by two rows.
        smallIdleYawSlider = new SmallIdleAngleSlider(
                leftPos + 18, topPos + ROW_FLAME_LENGTH, 140, 20,
                Math.round(0.0f), true);
        smallIdleYawSlider.active = false;
        smallIdleYawSlider.visible = false;

        smallIdlePitchSlider = new SmallIdleAngleSlider(
                leftPos + 18, topPos + ROW_SOUND_VOLUME, 140, 20,
                Math.round(0.0f), false);
        smallIdlePitchSlider.active = false;
        smallIdlePitchSlider.visible = false;

        flameLengthSlider = new FlameLengthSlider(leftPos + 18, topPos + ROW_FLAME_LENGTH, 140, 20, 100);
        flameLengthSlider.active = false;

        soundVolumeSlider = new SoundVolumeSlider(leftPos + 18, topPos + ROW_SOUND_VOLUME, 140, 20, 100);
        soundVolumeSlider.active = false;
        // Built with the field's placeholder maximum; applyDraftToWidgets supplies the menu's real
        // maximum before setting the draft thrust.
        thrustLimitSlider = new ThrustLimitSlider(
                leftPos + 18, topPos + ROW_THRUST_LIMIT, 140, 20,
                serverMaxThrustPn, serverMaxThrustPn);
        thrustLimitSlider.active = false;

        // The swatch is not a widget; renderBg draws it at the same x, and only the reset button
        // is created here.
        int swatchX = leftPos + 18;
        int swatchY = topPos + ROW_FLAME_COLOR;

        resetFlameColorButton = Button
                .builder(Component.translatable("screen.create_flight_control.smart_vector_thruster.flame_color.reset"), b -> resetFlameColor())
                .bounds(swatchX + SWATCH_W + SWATCH_GAP, swatchY, 116, 20)
                .build();
        resetFlameColorButton.active = false;

        confirmButton = Button
                .builder(Component.translatable("screen.create_flight_control.common.confirm"), b -> confirm())
                .bounds(leftPos + 12, topPos + ROW_CONFIRM_CANCEL, 74, 20)
                .build();

        // Cancel simply closes the screen, so the draft is dropped and nothing is sent.
        cancelButton = Button
                .builder(Component.translatable("screen.create_flight_control.common.cancel"), b -> onClose())
                .bounds(leftPos + 90, topPos + ROW_CONFIRM_CANCEL, 68, 20)
                .build();

        addRenderableWidget(defaultEnabledButton);
        addRenderableWidget(flameModeButton);
        addRenderableWidget(halfAngleSlider);
        addRenderableWidget(nozzleRotationSpeedSlider);
        addRenderableWidget(smallIdleYawSlider);
        addRenderableWidget(smallIdlePitchSlider);
        addRenderableWidget(flameLengthSlider);
        addRenderableWidget(soundVolumeSlider);
        addRenderableWidget(thrustLimitSlider);
        addRenderableWidget(resetFlameColorButton);

        addRenderableWidget(confirmButton);
        addRenderableWidget(cancelButton);

        // Widgets were just rebuilt with placeholder values. If data was already loaded, as on a
        // re-init, the existing draft is pushed back so unsaved edits survive; otherwise the menu
        // is read now if it is ready.
        if (loadedServerData) {
            applyDraftToWidgets();
        } else {
            loadValuesFromMenuIfReady();
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The preset slider gets its tick first. Then the menu is polled each tick until the
        // server data appears, after which the poll returns immediately.
        controlModeInput.tick();
        loadValuesFromMenuIfReady();
    }

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        // Cleared before the widgets render, because rendering refills it through the preset
        // slider's callback.
        modeTooltip = List.of();
        super.render(gg, mouseX, mouseY, partialTick);
        // While the preset popup is open, the popup is drawn over everything in adaptive space and
        // the normal item and mode tooltips are skipped.
        if (controlModeInput.isInteracting()) {
            layoutControlModePopup();
            renderInAdaptiveSpace(gg, mouseX, mouseY, (space, adjustedMouseX, adjustedMouseY) ->
                    controlModeInput.renderPopup(space, adjustedMouseX, partialTick)
            );
        } else {
            renderTooltip(gg, mouseX, mouseY);
            if (!modeTooltip.isEmpty()) {
                gg.renderComponentTooltip(this.font, modeTooltip, mouseX, mouseY);
            }
        }
    }

    /**
     * Limits the popup to the screen inset by 8 px on each side, converting the bounds into the
     * adaptive coordinate space the slider works in.
     */
    private void layoutControlModePopup() {
        controlModeInput.layoutPopup(
                font,
                adaptiveMouseX(8),
                adaptiveMouseY(8),
                adaptiveMouseX(width - 8),
                adaptiveMouseY(height - 8)
        );
    }

    private void selectControlMode(int index) {
        // Converting the index to a mode and back feeds setSelected the mode's own control index
        // rather than the raw index it received.
        localControlMode = ActuatorControlMode.fromControlIndex(index);
        controlModeInput.setSelected(localControlMode.controlIndex());
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Clicks are swallowed while the popup is open, so widgets underneath cannot react.
        if (controlModeInput.isInteracting()) {
            return true;
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (!controlModeInput.isInteracting()) {
            return super.mouseReleased(x, y, button);
        }
        // The layout is refreshed before the release is forwarded, so the slider resolves the
        // pointer against the current popup bounds and adaptive coordinates.
        layoutControlModePopup();
        boolean consumed = controlModeInput.mouseReleased(adaptiveMouseX(x), adaptiveMouseY(y), button);
        // When the release ended the interaction, dragging is cleared so later drags go back to
        // the normal widget handling.
        if (!controlModeInput.isInteracting()) {
            setDragging(false);
        }
        return consumed;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (!controlModeInput.isInteracting()) {
            return super.mouseDragged(x, y, button, dx, dy);
        }
        layoutControlModePopup();
        return controlModeInput.mouseDragged(adaptiveMouseX(x), adaptiveMouseY(y), button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        // Scrolling is swallowed while the popup is open, which stops the sliders underneath from
        // changing.
        if (controlModeInput.isInteracting()) {
            return true;
        }
        return super.mouseScrolled(x, y, sx, sy);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (!controlModeInput.isInteracting()) {
            return super.keyPressed(key, scan, mods);
        }
        // Keys go only to the preset slider while it is interacting; as with mouse release,
        // dragging is cleared once the interaction ends.
        boolean consumed = controlModeInput.keyPressed(key, scan, mods);
        if (!controlModeInput.isInteracting()) {
            setDragging(false);
        }
        return consumed;
    }

    @Override
    protected void renderBg(GuiGraphics gg, float partialTick, int mouseX, int mouseY) {
        // Translucent panel background, a 24 px dark title bar and an outline, all sized from
        // imageWidth and imageHeight, so the panel follows the layout height.
        gg.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0F0F0F0);
        gg.fill(leftPos, topPos, leftPos + imageWidth, topPos + 24, 0xFF303030);
        gg.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF202020);

        int swatchX = leftPos + 18;
        int swatchY = topPos + rowFlameColor();
        // Forces full alpha onto the draft colour's RGB bits; for example 0x123456 is drawn as
        // 0xFF123456.
        int argb = 0xFF000000 | (localFlameColor & 0x00FFFFFF);
        gg.fill(swatchX, swatchY, swatchX + SWATCH_W, swatchY + 20, argb);
        gg.renderOutline(swatchX, swatchY, SWATCH_W, 20, 0xFF202020);
    }

    @Override
    protected void renderLabels(GuiGraphics gg, int mouseX, int mouseY) {
        // The title is fitted to the panel width minus a 10 px margin on each side.
        drawFittedLabel(gg, this.title, titleLabelX, titleLabelY, imageWidth - 20, 0xFFFFFF);

        // Coordinates here are panel-relative. The control-mode heading and the current draft mode
        // sit left of the preset slider, which starts at x + 119 on the same row.
        int row = rowControlMode();
        drawFittedLabel(gg, Component.translatable("screen.create_flight_control.smart_vector_thruster.control_mode"),
                18, row + 3, 96, 0x303030);
        drawFittedLabel(gg, controlModeLabel(localControlMode),
                18, row + 19, 140, 0x705014);
    }

    /**
     * Only the draft and the button text change; nothing is sent until confirm.
     */
    private void toggleDefaultEnabled() {
        localDefaultEnabled = !localDefaultEnabled;
        defaultEnabledButton.setMessage(defaultEnabledLabel(localDefaultEnabled));
    }

    private void cycleFlameMode() {
        // Alternates between 0 and 1; flameModeLabel treats 0 as particle and any other value as
        // cone.
        localFlameMode = (localFlameMode + 1) % 2;
        flameModeButton.setMessage(flameModeLabel(localFlameMode));
    }

    private void onHalfAngleChanged(int deg) {
        // Skipped while applyDraftToWidgets is loading values; the other slider handlers below
        // follow the same rule.
        if (loadingValues) return;
        localHalfAngle = deg;
    }

    private void onNozzleRotationSpeedChanged(int speedDegPerSec) {
        if (loadingValues) return;
        localNozzleRotSpeedDeg = speedDegPerSec;
    }

    private void onSmallIdleYawChanged(int deg) {
        if (loadingValues) return;
        localSmallIdleYawDeg = deg;
    }

    private void onSmallIdlePitchChanged(int deg) {
        if (loadingValues) return;
        localSmallIdlePitchDeg = deg;
    }

    private void onFlameLengthChanged(int centi) {
        if (loadingValues) return;
        localFlameLenCenti = centi;
    }

    private void onSoundVolumeChanged(int centi) {
        if (loadingValues) return;
        localSoundVolumeCenti = centi;
    }

    private void onThrustLimitChanged(int thrustPn) {
        if (loadingValues) return;
        localThrustLimitPn = thrustPn;
    }

    private void resetFlameColor() {
        // Only the draft changes. The swatch repaints from localFlameColor on the next frame, and
        // the colour is sent at confirm if it differs from the server's.
        localFlameColor = SmartVectorThrusterBlockEntity.DEFAULT_FLAME_COLOR;
    }

    private void confirm() {
        // Before the first load the server copies are placeholders, so nothing is sent and the
        // screen stays open.
        if (!loadedServerData) return;

        if (localControlMode != serverControlMode) {
            PacketDistributor.sendToServer(new SetSmartVectorThrusterControlModePayload(menu.getBlockPos(), localControlMode.controlIndex()));
        }
        if (localDefaultEnabled != serverDefaultEnabled) {
            PacketDistributor.sendToServer(new SetSmartVectorThrusterDefaultEnabledPayload(menu.getBlockPos(), localDefaultEnabled));
        }
        // A fixed half-angle is never sent, even if the draft differs.
        if (!hideHalfAngle && localHalfAngle != serverHalfAngle) {
            PacketDistributor.sendToServer(new SetSmartVectorThrusterHalfAnglePayload(menu.getBlockPos(), localHalfAngle));
        }
        if (localFlameMode != serverFlameMode) {
            PacketDistributor.sendToServer(new SetSmartVectorThrusterFlameModePayload(menu.getBlockPos(), localFlameMode));
        }
        if (localFlameColor != serverFlameColor) {
            PacketDistributor.sendToServer(new SetSmartVectorThrusterFlameColorPayload(menu.getBlockPos(), localFlameColor));
        }
        if (localNozzleRotSpeedDeg != serverNozzleRotSpeedDeg) {
            PacketDistributor.sendToServer(new SetSmartVectorThrusterNozzleRotationSpeedPayload(menu.getBlockPos(), localNozzleRotSpeedDeg));
        }
        // Yaw and pitch always travel together in one payload, sent when either changed and only
        // while their sliders are shown.
        if (showSmallIdleAngles
                && (localSmallIdleYawDeg != serverSmallIdleYawDeg
                || localSmallIdlePitchDeg != serverSmallIdlePitchDeg)) {
            PacketDistributor.sendToServer(new SetSmartVectorThrusterSmallIdleAnglesPayload(
                    menu.getBlockPos(),
                    localSmallIdleYawDeg,
                    localSmallIdlePitchDeg
            ));
        }
        if (localFlameLenCenti != serverFlameLenCenti) {
            // Hundredths become a float multiplier, for example 150 becomes 1.5f. Sound volume is
            // converted the same way.
            PacketDistributor.sendToServer(new SetSmartVectorThrusterFlameLengthPayload(menu.getBlockPos(), localFlameLenCenti / 100f));
        }
        if (localSoundVolumeCenti != serverSoundVolumeCenti) {
            PacketDistributor.sendToServer(new SetSmartVectorThrusterSoundVolumePayload(menu.getBlockPos(), localSoundVolumeCenti / 100f));
        }
        if (localThrustLimitPn != serverThrustLimitPn) {
            // The limit is sent as a fraction of the server maximum; for example 1500 out of 3000
            // becomes 0.5f.
            PacketDistributor.sendToServer(new SetSmartVectorThrusterThrustLimitPayload(
                    menu.getBlockPos(),
                    thrustLimitMultiplierFromPn(localThrustLimitPn, serverMaxThrustPn)
            ));
        }
        // Closes whether or not anything was sent.
        onClose();
    }

    private void loadValuesFromMenuIfReady() {
        if (loadedServerData) return;
        // Polled from init and every tick, this reads the menu at most once, and only after the
        // menu reports server data.
        if (!menu.hasServerData()) return;

        loadedServerData = true;
        // The layout flags are read and applied first, so the widgets move to their final rows
        // before any values are pushed.
        hideHalfAngle = menu.hasFixedHalfAngle();
        showSmallIdleAngles = menu.hasSmallIdleAngleControls();
        applyHalfAngleVisibilityAndLayout();

        serverDefaultEnabled = menu.getDefaultEnabled();
        serverControlMode = menu.getControlMode();
        serverHalfAngle = menu.getHalfAngleDeg();
        serverFlameMode = menu.getFlameModeIndex();
        serverFlameColor = menu.getFlameColor();
        serverNozzleRotSpeedDeg = menu.getNozzleRotationSpeedDegPerSec();
        serverSmallIdleYawDeg = menu.getSmallIdleYawDeg();
        serverSmallIdlePitchDeg = menu.getSmallIdlePitchDeg();
        serverFlameLenCenti = menu.getFlameLengthMultiplierCenti();
        serverSoundVolumeCenti = menu.getSoundVolumeCenti();
        // The maximum must be read before the limit, because the limit arrives in hundredths and
        // is scaled by it. For example 75 with a maximum of 2000 gives round(2000 * 0.75) = 1500.
        serverMaxThrustPn = menu.getMaxThrustPn();
        serverThrustLimitPn = thrustPnFromCenti(menu.getThrustLimitMultiplierCenti(), serverMaxThrustPn);

        // The draft starts equal to the server copy, so confirming without edits sends no
        // payloads.
        localDefaultEnabled = serverDefaultEnabled;
        localControlMode = serverControlMode;
        localHalfAngle = serverHalfAngle;
        localFlameMode = serverFlameMode;
        localFlameColor = serverFlameColor;
        localNozzleRotSpeedDeg = serverNozzleRotSpeedDeg;
        localSmallIdleYawDeg = serverSmallIdleYawDeg;
        localSmallIdlePitchDeg = serverSmallIdlePitchDeg;
        localFlameLenCenti = serverFlameLenCenti;
        localSoundVolumeCenti = serverSoundVolumeCenti;
        localThrustLimitPn = serverThrustLimitPn;

        applyDraftToWidgets();
    }

    private void applyDraftToWidgets() {
        // Layout is reapplied because init rebuilds every widget at its base row.
        applyHalfAngleVisibilityAndLayout();

        controlModeInput.setSelected(localControlMode.controlIndex());
        controlModeInput.active = true;

        defaultEnabledButton.setMessage(defaultEnabledLabel(localDefaultEnabled));
        defaultEnabledButton.active = true;
        flameModeButton.setMessage(flameModeLabel(localFlameMode));
        flameModeButton.active = true;

        // Slider values are assigned directly and report nothing back, and the flag also keeps the
        // change handlers off the draft while these values are loaded.
        loadingValues = true;
        if (!hideHalfAngle) {
            halfAngleSlider.setDegrees(localHalfAngle);
            halfAngleSlider.active = true;
        }
        nozzleRotationSpeedSlider.setDegreesPerSecond(localNozzleRotSpeedDeg);
        nozzleRotationSpeedSlider.active = true;
        // When the idle angles are not shown, these sliders stay hidden and inactive and keep
        // their placeholder values.
        if (showSmallIdleAngles) {
            smallIdleYawSlider.setDegrees(localSmallIdleYawDeg);
            smallIdleYawSlider.active = true;
            smallIdlePitchSlider.setDegrees(localSmallIdlePitchDeg);
            smallIdlePitchSlider.active = true;
        }
        flameLengthSlider.setCenti(localFlameLenCenti);
        flameLengthSlider.active = true;
        soundVolumeSlider.setCenti(localSoundVolumeCenti);
        soundVolumeSlider.active = true;
        // The maximum goes first because setThrustPn normalises against the slider's current
        // maximum.
        thrustLimitSlider.setMaxThrustPn(serverMaxThrustPn);
        thrustLimitSlider.setThrustPn(localThrustLimitPn);
        thrustLimitSlider.active = true;
        loadingValues = false;

        resetFlameColorButton.active = true;
    }

    private void applyHalfAngleVisibilityAndLayout() {
        // Hiding the half-angle moves later rows up one row (24 px), and showing the idle sliders
        // moves rows after the nozzle speed down two rows (48 px). For example, with the
        // half-angle hidden and idle angles shown, the height is 280 - 24 + 48 = 304 and confirm
        // sits at 256 - 24 + 48 = 280.
        int rowShift = hideHalfAngle ? 24 : 0;
        int smallIdleExtraHeight = showSmallIdleAngles ? 48 : 0;
        this.imageHeight = 280 - rowShift + smallIdleExtraHeight;

        controlModeInput.setY(topPos + rowControlMode());
        halfAngleSlider.visible = !hideHalfAngle;
        // Visibility follows the flags, but activation also waits for server data, so calling this
        // before values are loaded does not enable the slider.
        halfAngleSlider.active = !hideHalfAngle && loadedServerData;
        smallIdleYawSlider.visible = showSmallIdleAngles;
        smallIdleYawSlider.active = showSmallIdleAngles && loadedServerData;
        smallIdlePitchSlider.visible = showSmallIdleAngles;
        smallIdlePitchSlider.active = showSmallIdleAngles && loadedServerData;

        // The half-angle slider never moves; when it is hidden, the nozzle speed slider moves up
        // into its row.
        nozzleRotationSpeedSlider.setY(topPos + ROW_NOZZLE_ROT_SPEED - rowShift);
        smallIdleYawSlider.setY(topPos + ROW_FLAME_LENGTH - rowShift);
        smallIdlePitchSlider.setY(topPos + ROW_SOUND_VOLUME - rowShift);
        flameLengthSlider.setY(topPos + ROW_FLAME_LENGTH - rowShift + smallIdleExtraHeight);
        soundVolumeSlider.setY(topPos + ROW_SOUND_VOLUME - rowShift + smallIdleExtraHeight);
        thrustLimitSlider.setY(topPos + ROW_THRUST_LIMIT - rowShift + smallIdleExtraHeight);
        resetFlameColorButton.setY(topPos + ROW_FLAME_COLOR - rowShift + smallIdleExtraHeight);
        confirmButton.setY(topPos + ROW_CONFIRM_CANCEL - rowShift + smallIdleExtraHeight);
        cancelButton.setY(topPos + ROW_CONFIRM_CANCEL - rowShift + smallIdleExtraHeight);
    }

    /**
     * Uses the same offsets as the layout for the swatch, which renderBg draws and which is not a
     * widget the layout can move.
     */
    private int rowFlameColor() {
        int rowShift = hideHalfAngle ? 24 : 0;
        int smallIdleExtraHeight = showSmallIdleAngles ? 48 : 0;
        return ROW_FLAME_COLOR - rowShift + smallIdleExtraHeight;
    }

    /**
     * Same offsets for the control-mode row, which is used both for the preset slider's y position
     * and for its labels.
     */
    private int rowControlMode() {
        int rowShift = hideHalfAngle ? 24 : 0;
        int smallIdleExtraHeight = showSmallIdleAngles ? 48 : 0;
        return ROW_CONTROL_MODE - rowShift + smallIdleExtraHeight;
    }

    private static Component controlModeLabel(ActuatorControlMode mode) {
        // Locale.ROOT keeps the lowercase enum name independent of the user's locale, so the
        // translation key always matches.
        return Component.translatable("screen.create_flight_control.smart_vector_thruster.control_mode." + mode.name().toLowerCase(Locale.ROOT));
    }

    private static int thrustPnFromCenti(int centi, int maxThrustPn) {
        // Raising the maximum to at least 1 keeps the result meaningful when the menu reports zero
        // or a negative maximum. Hundredths are clamped to 0–100, so the result always lies
        // between 0 and the maximum.
        int max = Math.max(1, maxThrustPn);
        int clampedCenti = Math.max(0, Math.min(100, centi));
        return Math.max(0, Math.min(max, Math.round(max * (clampedCenti / 100.0f))));
    }

    private static float thrustLimitMultiplierFromPn(int thrustPn, int maxThrustPn) {
        // Reverses thrustPnFromCenti without rounding; the floor of 1 on the maximum prevents a
        // division by zero, and the result stays within 0–1.
        int max = Math.max(1, maxThrustPn);
        int clampedThrust = Math.max(0, Math.min(max, thrustPn));
        return Mth.clamp((float) clampedThrust / (float) max, 0.0f, 1.0f);
    }

    private static Component defaultEnabledLabel(boolean on) {
        return Component.translatable(on
                ? "screen.create_flight_control.smart_vector_thruster.default_enabled.on"
                : "screen.create_flight_control.smart_vector_thruster.default_enabled.off");
    }

    private static Component flameModeLabel(int flameMode) {
        return Component.translatable(flameMode == 0
                ? "screen.create_flight_control.smart_vector_thruster.flame_mode.particle"
                : "screen.create_flight_control.smart_vector_thruster.flame_mode.cone");
    }

    // ---------- Slider: Half Angle ----------

    private final class HalfAngleSlider extends AbstractSliderButton {
        /**
         * The slider's value is a 0–1 fraction of this 0–40 degree range.
         */
        private static final int MIN_DEG = 0;
        private static final int MAX_DEG = 40;

        HalfAngleSlider(int x, int y, int w, int h, int initialDeg) {
            // The label uses the initial degrees unclamped, while the position is clamped to the
            // range.
            super(x, y, w, h, angleLabel(initialDeg), toNorm(initialDeg));
        }

        void setDegrees(int deg) {
            // Assigns the value directly without calling applyValue, so the draft is unchanged and
            // only the label updates.
            this.value = toNorm(deg);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(angleLabel(toDeg()));
        }

        @Override
        protected void applyValue() {
            onHalfAngleChanged(toDeg());
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            // Reacts only while hovered. Each wheel notch moves 1/40 of the track, which is one
            // degree.
            if (!this.isHovered()) return false;
            double step = 1.0 / (MAX_DEG - MIN_DEG);
            this.value = Mth.clamp(this.value + scrollY * step, 0.0, 1.0);
            applyValue();
            updateMessage();
            return true;
        }

        private int toDeg() {
            // For example, a value of 0.5 gives round(0 + 0.5 * 40) = 20 degrees.
            return (int) Math.round(MIN_DEG + this.value * (MAX_DEG - MIN_DEG));
        }

        private static double toNorm(int deg) {
            // Out-of-range degrees are clamped; for example 50 gives 1.25, which becomes 1.0.
            return Mth.clamp((deg - MIN_DEG) / (double) (MAX_DEG - MIN_DEG), 0.0, 1.0);
        }

        private static Component angleLabel(int deg) {
            return Component.translatable(
                    "screen.create_flight_control.smart_vector_thruster.half_angle",
                    deg
            );
        }
    }

    /**
     * One slider class serves both axes: the yaw flag picks the range (±180 for yaw, ±90 for
     * pitch), the label key and which draft handler receives changes.
     */
    private final class SmallIdleAngleSlider extends AbstractSliderButton {
        private final boolean yaw;

        SmallIdleAngleSlider(int x, int y, int w, int h, int initialDeg, boolean yaw) {
            // The superclass arguments are computed by static helpers that take yaw explicitly,
            // because the field is assigned only after super returns.
            super(x, y, w, h, smallIdleAngleLabel(yaw, clamp(initialDeg, yaw)), toNorm(initialDeg, yaw));
            this.yaw = yaw;
        }

        void setDegrees(int deg) {
            this.value = toNorm(deg, yaw);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(smallIdleAngleLabel(yaw, toDegrees()));
        }

        @Override
        protected void applyValue() {
            if (yaw) {
                onSmallIdleYawChanged(toDegrees());
            } else {
                onSmallIdlePitchChanged(toDegrees());
            }
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!this.isHovered()) return false;
            int min = min(yaw);
            int max = max(yaw);
            // One degree per wheel notch: the step is 1/360 of the track for yaw and 1/180 for
            // pitch.
            double step = 1.0 / (max - min);
            this.value = Mth.clamp(this.value + scrollY * step, 0.0, 1.0);
            applyValue();
            updateMessage();
            return true;
        }

        private int toDegrees() {
            int min = min(yaw);
            int max = max(yaw);
            // Maps the fraction onto the axis range, then applies the block entity's clamp, which
            // may be tighter than the track. For example 0.5 gives 0 on either axis.
            return clamp((int) Math.round(min + this.value * (max - min)), yaw);
        }

        private static double toNorm(int deg, boolean yaw) {
            int min = min(yaw);
            int max = max(yaw);
            // Clamps before normalising. For example, a pitch of 45 that the clamp leaves
            // unchanged gives (45 + 90) / 180 = 0.75.
            return Mth.clamp((double) (clamp(deg, yaw) - min) / (max - min), 0.0, 1.0);
        }

        private static int clamp(int deg, boolean yaw) {
            // The block entity clamp results are rounded to int degrees.
            return yaw
                    ? Math.round(SmartVectorThrusterBlockEntity.clampSmallIdleYawDeg(deg))
                    : Math.round(SmartVectorThrusterBlockEntity.clampSmallIdlePitchDeg(deg));
        }

        private static int min(boolean yaw) {
            return yaw ? -180 : -90;
        }

        private static int max(boolean yaw) {
            return yaw ? 180 : 90;
        }

        private static Component smallIdleAngleLabel(boolean yaw, int deg) {
            return Component.translatable(
                    yaw ? "screen.create_flight_control.smart_vector_thruster.small_idle_yaw"
                            : "screen.create_flight_control.smart_vector_thruster.small_idle_pitch",
                    deg
            );
        }
    }

    private final class NozzleRotationSpeedSlider extends AbstractSliderButton {
        /**
         * The speed range comes from block entity constants, and each wheel notch moves 10 deg/s,
         * which is 10 / (MAX_DEG_S - MIN_DEG_S) of the track.
         */
        private static final int WHEEL_STEP_DEG = 10;
        private static final int MIN_DEG_S = SmartVectorThrusterBlockEntity.MIN_NOZZLE_ROTATION_SPEED;
        private static final int MAX_DEG_S = SmartVectorThrusterBlockEntity.MAX_NOZZLE_ROTATION_SPEED;

        NozzleRotationSpeedSlider(int x, int y, int w, int h, int initialDegPerSec) {
            // The label shows the clamped speed, and toNorm clamps the same way, so label and
            // position agree from the start.
            super(x, y, w, h, nozzleRotSpeedLabel(clamp(initialDegPerSec)), toNorm(initialDegPerSec));
        }

        void setDegreesPerSecond(int degreesPerSecond) {
            this.value = toNorm(degreesPerSecond);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(nozzleRotSpeedLabel(toDegreesPerSecond()));
        }

        @Override
        protected void applyValue() {
            onNozzleRotationSpeedChanged(toDegreesPerSecond());
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!this.isHovered()) return false;
            double step = WHEEL_STEP_DEG / (double) (MAX_DEG_S - MIN_DEG_S);
            this.value = Mth.clamp(this.value + scrollY * step, 0.0, 1.0);
            applyValue();
            updateMessage();
            return true;
        }

        private int toDegreesPerSecond() {
            // Rounds the fraction onto the range and passes the result through the block entity
            // clamp again.
            return clamp((int) Math.round(MIN_DEG_S + this.value * (MAX_DEG_S - MIN_DEG_S)));
        }

        private static double toNorm(int degreesPerSecond) {
            return Mth.clamp((clamp(degreesPerSecond) - MIN_DEG_S) / (double) (MAX_DEG_S - MIN_DEG_S), 0.0, 1.0);
        }

        private static int clamp(int degreesPerSecond) {
            return SmartVectorThrusterBlockEntity.clampNozzleRotationSpeedDegPerSec(degreesPerSecond);
        }

        private static Component nozzleRotSpeedLabel(int degreesPerSecond) {
            return Component.translatable(
                    "screen.create_flight_control.smart_vector_thruster.nozzle_rotation_speed",
                    degreesPerSecond
            );
        }
    }

    // ---------- Slider: Flame Length ----------

    private final class FlameLengthSlider extends AbstractSliderButton {
        /**
         * Hundredths from 0 to 300, a multiplier of 0.00–3.00; each wheel notch changes it by
         * 0.01.
         */
        private static final int MIN_CENTI = 0;
        private static final int MAX_CENTI = 300;

        FlameLengthSlider(int x, int y, int w, int h, int initialCenti) {
            super(x, y, w, h, flameLenLabel(initialCenti), toNorm(initialCenti));
        }

        void setCenti(int centi) {
            this.value = toNorm(centi);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(flameLenLabel(toCenti()));
        }

        @Override
        protected void applyValue() {
            onFlameLengthChanged(toCenti());
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!this.isHovered()) return false;
            double step = 1.0 / (MAX_CENTI - MIN_CENTI);
            this.value = Mth.clamp(this.value + scrollY * step, 0.0, 1.0);
            applyValue();
            updateMessage();
            return true;
        }

        private int toCenti() {
            // For example, a value of 0.5 gives 150, which the label shows as 1.50.
            return (int) Math.round(MIN_CENTI + this.value * (MAX_CENTI - MIN_CENTI));
        }

        private static double toNorm(int centi) {
            return Mth.clamp((centi - MIN_CENTI) / (double) (MAX_CENTI - MIN_CENTI), 0.0, 1.0);
        }

        private static Component flameLenLabel(int centi) {
            return Component.translatable(
                    "screen.create_flight_control.smart_vector_thruster.flame_length_mult",
                    String.format("%.2f", centi / 100.0f)
            );
        }
    }

    // ---------- Slider: Sound Volume ----------

    private final class SoundVolumeSlider extends AbstractSliderButton {
        /**
         * Hundredths from 0 to 500, a volume of 0.00–5.00; each wheel notch changes it by 0.01.
         */
        private static final int MIN_CENTI = 0;
        private static final int MAX_CENTI = 500;

        SoundVolumeSlider(int x, int y, int w, int h, int initialCenti) {
            super(x, y, w, h, soundVolumeLabel(initialCenti), toNorm(initialCenti));
        }

        void setCenti(int centi) {
            this.value = toNorm(centi);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(soundVolumeLabel(toCenti()));
        }

        @Override
        protected void applyValue() {
            onSoundVolumeChanged(toCenti());
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!this.isHovered()) return false;
            double step = 1.0 / (MAX_CENTI - MIN_CENTI);
            this.value = Mth.clamp(this.value + scrollY * step, 0.0, 1.0);
            applyValue();
            updateMessage();
            return true;
        }

        private int toCenti() {
            // Rounds onto the range and clamps again to 0–500.
            return Mth.clamp((int) Math.round(MIN_CENTI + this.value * (MAX_CENTI - MIN_CENTI)), MIN_CENTI, MAX_CENTI);
        }

        private static double toNorm(int centi) {
            return Mth.clamp((centi - MIN_CENTI) / (double) (MAX_CENTI - MIN_CENTI), 0.0, 1.0);
        }

        private static Component soundVolumeLabel(int centi) {
            return Component.translatable(
                    "screen.create_flight_control.smart_vector_thruster.sound_volume",
                    String.format("%.2f", centi / 100.0f)
            );
        }
    }

    /**
     * The value is a fraction of maxThrustPn, and each wheel notch moves 1% of the track whatever
     * the maximum is.
     */
    private final class ThrustLimitSlider extends AbstractSliderButton {
        private static final int WHEEL_STEPS = 100;

        /**
         * Never below 1, so toNorm and toThrustPn cannot divide by or scale with zero.
         */
        private int maxThrustPn;

        ThrustLimitSlider(int x, int y, int w, int h, int initialThrustPn, int maxThrustPn) {
            // The label and position come from static helpers with the maximum passed in, because
            // the field is assigned only after super returns.
            super(x, y, w, h, thrustLimLabel(clampThrustPn(initialThrustPn, maxThrustPn)), toNorm(initialThrustPn, maxThrustPn));
            this.maxThrustPn = normalizeMax(maxThrustPn);
        }

        /**
         * Keeps the current fraction and rescales the label to the new maximum; for example a full
         * slider with a new maximum of 2000 shows 2000.
         */
        void setMaxThrustPn(int maxThrustPn) {
            this.maxThrustPn = normalizeMax(maxThrustPn);
            this.value = Mth.clamp(this.value, 0.0, 1.0);
            updateMessage();
        }

        void setThrustPn(int thrustPn) {
            // Normalises against the stored maximum, so setMaxThrustPn must be called first
            // whenever the maximum changes.
            this.value = toNorm(thrustPn, this.maxThrustPn);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(thrustLimLabel(toThrustPn()));
        }

        @Override
        protected void applyValue() {
            onThrustLimitChanged(toThrustPn());
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!this.isHovered()) return false;
            double step = 1.0 / WHEEL_STEPS;
            this.value = Mth.clamp(this.value + scrollY * step, 0.0, 1.0);
            applyValue();
            updateMessage();
            return true;
        }

        private int toThrustPn() {
            // For example, a value of 0.25 with a maximum of 2000 gives 500, clamped to 0–maximum.
            return clampThrustPn((int) Math.round(this.value * this.maxThrustPn), this.maxThrustPn);
        }

        private static double toNorm(int thrustPn, int maxThrustPn) {
            int max = normalizeMax(maxThrustPn);
            // Thrust is clamped to 0–maximum before dividing, so the fraction stays within 0–1.
            return Mth.clamp(clampThrustPn(thrustPn, max) / (double) max, 0.0, 1.0);
        }

        private static int normalizeMax(int maxThrustPn) {
            return Math.max(1, maxThrustPn);
        }

        private static int clampThrustPn(int thrustPn, int maxThrustPn) {
            int max = normalizeMax(maxThrustPn);
            return Math.max(0, Math.min(max, thrustPn));
        }

        private static Component thrustLimLabel(int thrustPn) {
            return Component.translatable(
                    "screen.create_flight_control.smart_vector_thruster.thrust_limit",
                    thrustPn
            );
        }
    }
}
