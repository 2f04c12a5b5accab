package ace.flight.block;

import ace.flight.compat.weld.WeldedSeatLink;
import ace.flight.control.BodyForwardFacing;
import ace.flight.control.MouseFlightReticle;
import ace.flight.control.MouseFlightSeatBinding;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.redstone.RedstoneProxySignalSource;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/**
 * This block entity holds mouse-flight and redstone-flight tuning, reticle colours, seat binding
 * and live control signals. It adds these to the parent's saved and synced data.
 */
public class MouseFlightControllerBlockEntity extends AttitudeHoldBlockEntity implements ForwardIndicatorLinkTarget {
    public double mouseSensitivity = 0.12D;
    public double maxAimAngleDegrees = 82.0D;
    public double pitchKp = 4.5D;
    public double pitchKd = 2.2D;
    public double yawKp = 2.5D;
    public double yawKd = 1.8D;
    public double rollKp = 4.5D;
    public double rollKd = 2.2D;
    public double maxPitchAcceleration = 8.0D;
    public double maxYawAcceleration = 4.0D;
    public double maxRollAcceleration = 8.0D;
    public double maxBankDegrees = 65.0D;
    public double aggressiveTurnDegrees = 35.0D;
    public double noseCrosshairDistance = 64.0D;
    public int targetReticleColor = 0x14FF00;
    public int aircraftReticleColor = 0xFFFFFF;
    public double maxPitchVelocity = 0.2D;
    public double maxYawVelocity = 0.2D;
    public double maxRollVelocity = 0.2D;
    public double redstonePitchKp = 4.5D;
    public double redstonePitchKd = 2.2D;
    public double redstoneYawKp = 2.5D;
    public double redstoneYawKd = 1.8D;
    public double redstoneRollKp = 4.5D;
    public double redstoneRollKd = 2.2D;
    public double redstoneMaxPitchVelocity = 0.2D;
    public double redstoneMaxYawVelocity = 0.2D;
    public double redstoneMaxRollVelocity = 0.2D;
    public boolean syncRedstoneMaxAngularVelocity = true;
    public boolean mouseControlEnabled = false;
    public boolean mouseViewLockEnabled = false;
    private boolean freeViewSignalHigh = false;
    private final Set<RedstoneProxySignalSource> terminalMasterHighSources = new HashSet<>();
    /**
     * Seat references are volatile and replaced whole on read, so another thread sees either the
     * old or the new reference.
     */
    private volatile BlockPos mouseSeatOffset;
    private volatile WeldedSeatLink.Reference weldedMouseSeat;
    private boolean weldedMouseSeatActive;
    public double sableCameraCenterYOffset = 0.0D;
    public double mouseTargetYOffset = 0.0D;
    public int pitchUpSignal = 0;
    public int pitchDownSignal = 0;
    public int yawLeftSignal = 0;
    public int yawRightSignal = 0;
    public int rollLeftSignal = 0;
    public int rollRightSignal = 0;
    public boolean hasMouseRenderTargetOrientation;
    public double mouseRenderTargetQx;
    public double mouseRenderTargetQy;
    public double mouseRenderTargetQz;
    public double mouseRenderTargetQw = 1.0D;
    /**
     * This is an immutable snapshot of gate state. It is replaced whole through the volatile
     * field, so readers never see a mix of old and new values.
     */
    private record FlightGate(
            long revision,
            boolean powered,
            boolean enabled,
            boolean linked,
            boolean manual,
            BodyForwardFacing forward) {
    }

    private volatile FlightGate flightGate = new FlightGate(
            0L,
            false,
            false,
            false,
            false,
            BodyForwardFacing.NORTH);

    public void setConfig(
            boolean enabled,
            BodyForwardFacing forwardFacing,
            double mouseSensitivity,
            double maxAimAngleDegrees,
            double pitchKp,
            double pitchKd,
            double yawKp,
            double yawKd,
            double rollKp,
            double rollKd,
            double maxPitchAcceleration,
            double maxYawAcceleration,
            double maxRollAcceleration,
            double maxBankDegrees,
            double aggressiveTurnDegrees,
            double noseCrosshairDistance,
            double maxPitchVelocity,
            double maxYawVelocity,
            double maxRollVelocity,
            double redstonePitchKp,
            double redstonePitchKd,
            double redstoneYawKp,
            double redstoneYawKd,
            double redstoneRollKp,
            double redstoneRollKd,
            double redstoneMaxPitchVelocity,
            double redstoneMaxYawVelocity,
            double redstoneMaxRollVelocity,
            double sableCameraCenterYOffset,
            double mouseTargetYOffset,
            boolean syncRedstoneMaxAngularVelocity,
            int targetReticleColor,
            int aircraftReticleColor) {
        // An invalid colour in either slot rejects the whole call before the fence is taken, so no
        // field changes and the gate revision is not bumped.
        if (!MouseFlightReticle.isValidColor(targetReticleColor)
                || !MouseFlightReticle.isValidColor(aircraftReticleColor)) {
            return;
        }
        // The inner finally completes before this write scope closes, so the gate bump also
        // happens inside the scope.
        try (var ignored = NavigationControlCommitFence.writeScope()) {
        try {
            setDefaultEnabled(enabled);
            setBodyForwardFacing(forwardFacing);
            // The last argument of each clamp equals the field's initial value.
            this.mouseSensitivity = clampFinite(mouseSensitivity, 0.01D, 1.0D, 0.12D);
            this.maxAimAngleDegrees = clampFinite(maxAimAngleDegrees, 10.0D, 89.0D, 82.0D);
            this.pitchKp = clampFinite(pitchKp, 0.0D, 100.0D, 4.5D);
            this.pitchKd = clampFinite(pitchKd, 0.0D, 100.0D, 2.2D);
            this.yawKp = clampFinite(yawKp, 0.0D, 100.0D, 2.5D);
            this.yawKd = clampFinite(yawKd, 0.0D, 100.0D, 1.8D);
            this.rollKp = clampFinite(rollKp, 0.0D, 100.0D, 4.5D);
            this.rollKd = clampFinite(rollKd, 0.0D, 100.0D, 2.2D);
            this.maxPitchAcceleration = clampFinite(maxPitchAcceleration, 0.0D, 100.0D, 8.0D);
            this.maxYawAcceleration = clampFinite(maxYawAcceleration, 0.0D, 100.0D, 4.0D);
            this.maxRollAcceleration = clampFinite(maxRollAcceleration, 0.0D, 100.0D, 8.0D);
            this.maxBankDegrees = clampFinite(maxBankDegrees, 0.0D, 180.0D, 65.0D);
            this.aggressiveTurnDegrees = clampFinite(aggressiveTurnDegrees, 1.0D, 180.0D, 35.0D);
            this.noseCrosshairDistance = clampFinite(noseCrosshairDistance, 0.0D, 1024.0D, 64.0D);
            // The upper bound equals 4π; larger inputs are clamped down to it.
            this.maxPitchVelocity = clampFinite(maxPitchVelocity, 0.0D, 12.566370614359172D, 0.2D);
            this.maxYawVelocity = clampFinite(maxYawVelocity, 0.0D, 12.566370614359172D, 0.2D);
            this.maxRollVelocity = clampFinite(maxRollVelocity, 0.0D, 12.566370614359172D, 0.2D);
            this.redstonePitchKp = clampFinite(redstonePitchKp, 0.0D, 100.0D, 4.5D);
            this.redstonePitchKd = clampFinite(redstonePitchKd, 0.0D, 100.0D, 2.2D);
            this.redstoneYawKp = clampFinite(redstoneYawKp, 0.0D, 100.0D, 2.5D);
            this.redstoneYawKd = clampFinite(redstoneYawKd, 0.0D, 100.0D, 1.8D);
            this.redstoneRollKp = clampFinite(redstoneRollKp, 0.0D, 100.0D, 4.5D);
            this.redstoneRollKd = clampFinite(redstoneRollKd, 0.0D, 100.0D, 2.2D);
            this.redstoneMaxPitchVelocity = clampFinite(redstoneMaxPitchVelocity, 0.0D, 12.566370614359172D, 0.2D);
            this.redstoneMaxYawVelocity = clampFinite(redstoneMaxYawVelocity, 0.0D, 12.566370614359172D, 0.2D);
            this.redstoneMaxRollVelocity = clampFinite(redstoneMaxRollVelocity, 0.0D, 12.566370614359172D, 0.2D);
            // The value is rounded before clamping, in the same order as read uses, so both paths
            // store the same result.
            this.sableCameraCenterYOffset = clampSignedFinite(roundToTenth(sableCameraCenterYOffset), -16.0D, 16.0D, 0.0D);
            this.mouseTargetYOffset = clampSignedFinite(mouseTargetYOffset, -0.4D, 0.4D, 0.0D);
            this.syncRedstoneMaxAngularVelocity = syncRedstoneMaxAngularVelocity;
            this.targetReticleColor = targetReticleColor;
            this.aircraftReticleColor = aircraftReticleColor;
            // This runs after the redstone velocity arguments were stored, so with sync on those
            // arguments are overwritten by the mouse limits.
            if (this.syncRedstoneMaxAngularVelocity) {
                syncRedstoneVelocityLimits();
            }

            setChanged();
            sendData();
        } finally {
            // This runs in finally, so the gate is refreshed and its revision bumped even when a
            // setter or sendData throws partway. Fields assigned before the throw keep their new
            // values.
            refreshFlightGate();
            // Bump the gate revision so the new configuration is picked up.
            FlightGate gate = this.flightGate;
            this.flightGate = new FlightGate(
                    gate.revision() + 1L,
                    gate.powered(),
                    gate.enabled(),
                    gate.linked(),
                    gate.manual(),
                    gate.forward());
        }
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        writeFlightTerminalData(tag, clientPacket);
    }

    protected final void writeFlightTerminalData(CompoundTag tag, boolean clientPacket) {
        tag.putDouble("mouseSensitivity", mouseSensitivity);
        tag.putDouble("maxAimAngleDegrees", maxAimAngleDegrees);
        tag.putDouble("pitchKp", pitchKp);
        tag.putDouble("pitchKd", pitchKd);
        tag.putDouble("yawKp", yawKp);
        tag.putDouble("yawKd", yawKd);
        tag.putDouble("rollKp", rollKp);
        tag.putDouble("rollKd", rollKd);
        tag.putDouble("maxPitchAcceleration", maxPitchAcceleration);
        tag.putDouble("maxYawAcceleration", maxYawAcceleration);
        tag.putDouble("maxRollAcceleration", maxRollAcceleration);
        tag.putDouble("maxBankDegrees", maxBankDegrees);
        tag.putDouble("aggressiveTurnDegrees", aggressiveTurnDegrees);
        tag.putDouble("noseCrosshairDistance", noseCrosshairDistance);
        tag.putInt("targetReticleColor", targetReticleColor);
        tag.putInt("aircraftReticleColor", aircraftReticleColor);
        tag.putDouble("maxPitchVelocity", maxPitchVelocity);
        tag.putDouble("maxYawVelocity", maxYawVelocity);
        tag.putDouble("maxRollVelocity", maxRollVelocity);
        tag.putDouble("redstonePitchKp", redstonePitchKp);
        tag.putDouble("redstonePitchKd", redstonePitchKd);
        tag.putDouble("redstoneYawKp", redstoneYawKp);
        tag.putDouble("redstoneYawKd", redstoneYawKd);
        tag.putDouble("redstoneRollKp", redstoneRollKp);
        tag.putDouble("redstoneRollKd", redstoneRollKd);
        tag.putDouble("redstoneMaxPitchVelocity", redstoneMaxPitchVelocity);
        tag.putDouble("redstoneMaxYawVelocity", redstoneMaxYawVelocity);
        tag.putDouble("redstoneMaxRollVelocity", redstoneMaxRollVelocity);
        tag.putDouble("sableCameraCenterYOffset", sableCameraCenterYOffset);
        tag.putDouble("mouseTargetYOffset", mouseTargetYOffset);
        tag.putBoolean("syncRedstoneMaxAngularVelocity", syncRedstoneMaxAngularVelocity);
        tag.putBoolean("mouseViewLockEnabled", mouseViewLockEnabled);
        tag.putBoolean("freeViewSignalHigh", freeViewSignalHigh);
        // Live control state goes only into client packets. Saved data omits it, and read resets
        // it.
        if (clientPacket) {
            tag.putBoolean("mouseControlEnabled", mouseControlEnabled);
            tag.putInt("pitchUpSignal", pitchUpSignal);
            tag.putInt("pitchDownSignal", pitchDownSignal);
            tag.putInt("yawLeftSignal", yawLeftSignal);
            tag.putInt("yawRightSignal", yawRightSignal);
            tag.putInt("rollLeftSignal", rollLeftSignal);
            tag.putInt("rollRightSignal", rollRightSignal);
        }
        // Seat bindings are written to both saved data and client packets, unlike the active flag
        // below.
        MouseFlightSeatBinding.write(tag, mouseSeatOffset);
        WeldedSeatLink.write(tag, weldedMouseSeat);
        if (clientPacket) {
            tag.putBoolean("weldedMouseSeatActive", weldedMouseSeatActive);
        }
        if (clientPacket) {
            tag.putBoolean("hasMouseRenderTargetOrientation", hasMouseRenderTargetOrientation);
            tag.putDouble("mouseRenderTargetQx", mouseRenderTargetQx);
            tag.putDouble("mouseRenderTargetQy", mouseRenderTargetQy);
            tag.putDouble("mouseRenderTargetQz", mouseRenderTargetQz);
            tag.putDouble("mouseRenderTargetQw", mouseRenderTargetQw);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        readFlightTerminalData(tag, clientPacket);
    }

    protected final void readFlightTerminalData(CompoundTag tag, boolean clientPacket) {
        // On a non-client read, a pending high master-switch signal is consumed by flipping
        // defaultEnabled once and clearing the flag.
        if (!clientPacket && masterSwitchSignalHigh) {
            defaultEnabled = !defaultEnabled;
            masterSwitchSignalHigh = false;
        }
        if (tag.contains("mouseSensitivity")) {
            mouseSensitivity = tag.getDouble("mouseSensitivity");
        }
        if (tag.contains("maxAimAngleDegrees")) {
            maxAimAngleDegrees = tag.getDouble("maxAimAngleDegrees");
        }
        if (tag.contains("pitchKp")) {
            pitchKp = tag.getDouble("pitchKp");
        }
        if (tag.contains("pitchKd")) {
            pitchKd = tag.getDouble("pitchKd");
        }
        if (tag.contains("yawKp")) {
            yawKp = tag.getDouble("yawKp");
        }
        if (tag.contains("yawKd")) {
            yawKd = tag.getDouble("yawKd");
        }
        if (tag.contains("rollKp")) {
            rollKp = tag.getDouble("rollKp");
        }
        if (tag.contains("rollKd")) {
            rollKd = tag.getDouble("rollKd");
        }
        if (tag.contains("maxPitchAcceleration")) {
            maxPitchAcceleration = tag.getDouble("maxPitchAcceleration");
        }
        if (tag.contains("maxYawAcceleration")) {
            maxYawAcceleration = tag.getDouble("maxYawAcceleration");
        }
        if (tag.contains("maxRollAcceleration")) {
            maxRollAcceleration = tag.getDouble("maxRollAcceleration");
        }
        if (tag.contains("maxBankDegrees")) {
            // These two use the same bounds and fallbacks as setConfig.
            maxBankDegrees = clampFinite(tag.getDouble("maxBankDegrees"), 0.0D, 180.0D, 65.0D);
        }
        if (tag.contains("aggressiveTurnDegrees")) {
            aggressiveTurnDegrees = clampFinite(tag.getDouble("aggressiveTurnDegrees"), 1.0D, 180.0D, 35.0D);
        }
        if (tag.contains("noseCrosshairDistance")) {
            noseCrosshairDistance = tag.getDouble("noseCrosshairDistance");
        } else if (tag.contains("renderNoseCrosshair") && !tag.getBoolean("renderNoseCrosshair")) {
            noseCrosshairDistance = 0.0D;
        }
        if (tag.contains("maxPitchVelocity")) {
            maxPitchVelocity = tag.getDouble("maxPitchVelocity");
        }
        if (tag.contains("maxYawVelocity")) {
            maxYawVelocity = tag.getDouble("maxYawVelocity");
        }
        if (tag.contains("maxRollVelocity")) {
            maxRollVelocity = tag.getDouble("maxRollVelocity");
        } else if (tag.contains("maxTargetRollVelocity")) {
            maxRollVelocity = tag.getDouble("maxTargetRollVelocity");
        } else if (tag.contains("maxTargetRollVelocityDegrees")) {
            maxRollVelocity = Math.toRadians(tag.getDouble("maxTargetRollVelocityDegrees"));
        }
        if (tag.contains("redstonePitchKp")) {
            redstonePitchKp = tag.getDouble("redstonePitchKp");
        }
        if (tag.contains("redstonePitchKd")) {
            redstonePitchKd = tag.getDouble("redstonePitchKd");
        }
        if (tag.contains("redstoneYawKp")) {
            redstoneYawKp = tag.getDouble("redstoneYawKp");
        }
        if (tag.contains("redstoneYawKd")) {
            redstoneYawKd = tag.getDouble("redstoneYawKd");
        }
        if (tag.contains("redstoneRollKp")) {
            redstoneRollKp = tag.getDouble("redstoneRollKp");
        }
        if (tag.contains("redstoneRollKd")) {
            redstoneRollKd = tag.getDouble("redstoneRollKd");
        }
        if (tag.contains("redstoneMaxPitchVelocity")) {
            redstoneMaxPitchVelocity = tag.getDouble("redstoneMaxPitchVelocity");
        }
        if (tag.contains("redstoneMaxYawVelocity")) {
            redstoneMaxYawVelocity = tag.getDouble("redstoneMaxYawVelocity");
        }
        // Missing roll falls back to maxRollVelocity, which is resolved above, so moving this
        // block earlier would copy a stale value. Pitch and yaw keep their current values when
        // absent.
        if (tag.contains("redstoneMaxRollVelocity")) {
            redstoneMaxRollVelocity = tag.getDouble("redstoneMaxRollVelocity");
        } else {
            redstoneMaxRollVelocity = maxRollVelocity;
        }
        if (tag.contains("sableCameraCenterYOffset")) {
            sableCameraCenterYOffset = clampSignedFinite(
                    roundToTenth(tag.getDouble("sableCameraCenterYOffset")),
                    -16.0D,
                    16.0D,
                    0.0D);
        }
        // Colours are read on every load. The defaults passed match the field initial values.
        targetReticleColor = readReticleColor(tag, "targetReticleColor", 0x14FF00);
        aircraftReticleColor = readReticleColor(tag, "aircraftReticleColor", 0xFFFFFF);
        if (tag.contains("mouseTargetYOffset")) {
            mouseTargetYOffset = clampSignedFinite(tag.getDouble("mouseTargetYOffset"), -0.4D, 0.4D, 0.0D);
        }
        if (tag.contains("syncRedstoneMaxAngularVelocity")) {
            syncRedstoneMaxAngularVelocity = tag.getBoolean("syncRedstoneMaxAngularVelocity");
        } else {
            // With no stored sync flag, sync is inferred. It is on when no redstone velocity limit
            // was saved, or when all three equal their mouse counterparts; the && chain binds
            // before the ||.
            boolean hasIndependentRedstoneLimits = tag.contains("redstoneMaxPitchVelocity")
                    || tag.contains("redstoneMaxYawVelocity")
                    || tag.contains("redstoneMaxRollVelocity");
            syncRedstoneMaxAngularVelocity = !hasIndependentRedstoneLimits
                    || sameVelocityLimit(redstoneMaxPitchVelocity, maxPitchVelocity)
                    && sameVelocityLimit(redstoneMaxYawVelocity, maxYawVelocity)
                    && sameVelocityLimit(redstoneMaxRollVelocity, maxRollVelocity);
        }
        // This must follow the reads of both velocity sets and the flag, since it copies the
        // just-loaded mouse limits over the redstone ones.
        if (syncRedstoneMaxAngularVelocity) {
            syncRedstoneVelocityLimits();
        }

        mouseSeatOffset = MouseFlightSeatBinding.read(tag);
        weldedMouseSeat = WeldedSeatLink.read(tag);
        // Key presence decides this, not a successful read. Any stored welded link clears the
        // offset, so the two seat bindings never both apply after a read.
        if (tag.contains("weldedMouseSeat")) {
            mouseSeatOffset = null;
        }
        // Only a client packet can mark the welded seat active, and only when a link was read.
        // Saved data always loads inactive.
        weldedMouseSeatActive = clientPacket && weldedMouseSeat != null && tag.getBoolean("weldedMouseSeatActive");
        mouseViewLockEnabled = MouseViewLockRedstoneLogic.enabledAfterRead(
                tag.getBoolean("mouseViewLockEnabled"),
                clientPacket);
        // Non-client reads always leave mouse control off. A client packet without the key falls
        // back to the view-lock state.
        mouseControlEnabled = clientPacket
                && (tag.contains("mouseControlEnabled") ? tag.getBoolean("mouseControlEnabled") : mouseViewLockEnabled);
        // Signals are clamped to 0..15 and reset to 0 on non-client reads, since saved data never
        // carries them.
        pitchUpSignal = clientPacket ? Math.clamp(tag.getInt("pitchUpSignal"), 0, 15) : 0;
        pitchDownSignal = clientPacket ? Math.clamp(tag.getInt("pitchDownSignal"), 0, 15) : 0;
        yawLeftSignal = clientPacket ? Math.clamp(tag.getInt("yawLeftSignal"), 0, 15) : 0;
        yawRightSignal = clientPacket ? Math.clamp(tag.getInt("yawRightSignal"), 0, 15) : 0;
        rollLeftSignal = clientPacket ? Math.clamp(tag.getInt("rollLeftSignal"), 0, 15) : 0;
        rollRightSignal = clientPacket ? Math.clamp(tag.getInt("rollRightSignal"), 0, 15) : 0;
        freeViewSignalHigh = tag.getBoolean("freeViewSignalHigh");
        // The high-source set is runtime state. A load from saved data starts it empty, while
        // client packets keep it.
        if (!clientPacket) terminalMasterHighSources.clear();
        if (tag.contains("hasMouseRenderTargetOrientation")) {
            hasMouseRenderTargetOrientation = tag.getBoolean("hasMouseRenderTargetOrientation");
        }
        // Qx's presence gates all four components, which are written together. Absent keys keep
        // the current orientation, which starts as identity with w = 1.
        if (tag.contains("mouseRenderTargetQx")) {
            mouseRenderTargetQx = tag.getDouble("mouseRenderTargetQx");
            mouseRenderTargetQy = tag.getDouble("mouseRenderTargetQy");
            mouseRenderTargetQz = tag.getDouble("mouseRenderTargetQz");
            mouseRenderTargetQw = tag.getDouble("mouseRenderTargetQw");
        }
    }

    /**
     * This copies the mouse velocity limits onto the redstone ones. Callers run it only while sync
     * is on.
     */
    private void syncRedstoneVelocityLimits() {
        redstoneMaxPitchVelocity = maxPitchVelocity;
        redstoneMaxYawVelocity = maxYawVelocity;
        redstoneMaxRollVelocity = maxRollVelocity;
    }

}
