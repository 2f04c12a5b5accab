package ace.flight.block;
import ace.flight.control.BodyForwardFacing;
import ace.flight.control.CouplerDirectionLabels;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneProxySignalSource;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Mouse flight controller built on attitude hold. Every public entry that changes redstone, link,
 * claim or enable state runs inside a navigation commit write scope and republishes the flight
 * gate on exit.
 */
public class MouseFlightControllerBlockEntity extends AttitudeHoldBlockEntity implements ForwardIndicatorLinkTarget {
    // 鼠标控制是独立于默认常开状态的开关；总开关作为安全锁限制它是否能启动。
    // mouseViewLockEnabled 表示指针是否锁在屏幕中央，关闭后可自由视角但仍接收输入。
    public boolean mouseControlEnabled = false;
	    public boolean mouseViewLockEnabled = false;

	    /**
	     * Last level of the toggle_view_lock action. It is kept while mouse control is off so the
	     * next start can take the view lock from it.
	     */
	    private boolean freeViewSignalHigh = false;
	    // The six directional signal strengths are mouse-mode values, so they are
	    // cleared as soon as no proxy claims the matching action any more.
	    public int pitchUpSignal;
	    public int pitchDownSignal;
	    public int yawLeftSignal;
	    public int yawRightSignal;
	    public int rollLeftSignal;
	    public int rollRightSignal;

	    private volatile FlightState flightState = new FlightState();
	    public boolean hasMouseRenderTargetOrientation;

	    private record FlightGate(
	            long revision,
	            boolean powered,
	            boolean enabled,
	            boolean linked,
	            boolean manual,
	            BodyForwardFacing forward
	    ) {
	    }

	    /**
	     * Immutable snapshot that is always replaced as a whole, so a thread reading the volatile
	     * field sees one consistent set of values. The revision rises on every fenced exit.
	     */
	    private volatile FlightGate flightGate = new FlightGate(0L, false, false, false, false, BodyForwardFacing.NORTH);

	    @Override
	    public Component getRedstoneActionDisplayName(String actionId, int targetIndex) {
	        // The six directional actions share one translation key and differ only by the motion
	        // label. Any other id falls back to the parent.
	        CouplerDirectionLabels.Motion motion = switch (actionId) {
	            case "roll_left" -> CouplerDirectionLabels.Motion.ROLL_LEFT;
	            case "roll_right" -> CouplerDirectionLabels.Motion.ROLL_RIGHT;
	            case "pitch_up" -> CouplerDirectionLabels.Motion.PITCH_UP;
	            case "pitch_down" -> CouplerDirectionLabels.Motion.PITCH_DOWN;
	            case "yaw_left" -> CouplerDirectionLabels.Motion.YAW_LEFT;
	            case "yaw_right" -> CouplerDirectionLabels.Motion.YAW_RIGHT;
	            default -> null;
	        };
	        if (motion != null) {
	            return Component.translatable(
	                    "action.create_flight_control.angular_velocity_coupler.directional_velocity",
	                    motion.component());
	        }
	        return super.getRedstoneActionDisplayName(actionId, targetIndex);
	    }

    @Override
    public void applyRedstoneSignal(
            String actionId,
            boolean isHigh,
            boolean isRisingEdge,
            int strength,
            @Nullable BlockPos proxyWorldPos,
            @Nullable ProxyFace proxyFace
    ) {
        // Delegates to the proxy-id overload, which publishes its own gate, so one call here
        // raises the revision twice.
        try (
                NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            try {
                applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, proxyWorldPos, proxyFace);
            } finally {
                // Runs in finally so the gate is refreshed and the revision raised even on an
                // early return or an exception.
                refreshFlightGate();
                var state = flightGate;
                flightGate = new FlightGate(state.revision() + 1L, state.powered(), state.enabled(), state.linked(), state.manual(), state.forward());
            }
        }
    }

    @Override
    public void applyRedstoneSignal(
            String actionId,
            boolean isHigh,
            boolean isRisingEdge,
            int strength,
            @Nullable UUID proxyId,
            @Nullable BlockPos proxyWorldPos,
            @Nullable ProxyFace proxyFace
    ) {
        try (
                NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            try {
                // master_switch is consumed here and never reaches the parent handler.
                if (handleMouseMasterSwitch(actionId, isHigh, proxyId, proxyWorldPos, proxyFace)) {
                    return;
                }
                super.applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, proxyId, proxyWorldPos, proxyFace);
                applyMouseSpecificRedstoneSignal(actionId, isHigh, isRisingEdge, strength);
            } finally {
                refreshFlightGate();
                var state = flightGate;
                flightGate = new FlightGate(state.revision() + 1L, state.powered(), state.enabled(), state.linked(), state.manual(), state.forward());
            }
        }
    }

    private boolean handleMouseMasterSwitch(
            String actionId,
            boolean isHigh,
            @Nullable UUID proxyId,
            @Nullable BlockPos proxyWorldPos,
            @Nullable ProxyFace proxyFace
    ) {
        if (!"master_switch".equals(actionId)) {
            return false;
        }
        // A proxy with an identity and a face is tracked per source, and the controller stays
        // enabled while any source is high. With two proxies high, one going low leaves it
        // enabled.
        if ((proxyId != null || proxyWorldPos != null) && proxyFace != null) {
            var source = new RedstoneProxySignalSource(proxyId, proxyWorldPos, proxyFace);
            if (isHigh) terminalMasterHighSources.add(source);
            else terminalMasterHighSources.remove(source);
            setDefaultEnabled(!terminalMasterHighSources.isEmpty());
            return true;
        }
        // A signal without a source identity overrides every tracked proxy and sets the state
        // directly.
        terminalMasterHighSources.clear();
        setDefaultEnabled(isHigh);
        return true;
    }
    private final Set<RedstoneProxySignalSource> terminalMasterHighSources = new HashSet<>();

    protected final void releaseTerminalMasterSignals(@Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        // Null identity releases every source. If nothing matched, the enabled state is left
        // untouched.
        if (proxyId == null && proxyWorldPos == null) terminalMasterHighSources.clear();
        else if (!terminalMasterHighSources.removeIf(source -> source.belongsTo(proxyId, proxyWorldPos))) return;
        setDefaultEnabled(!terminalMasterHighSources.isEmpty());
    }

    private void applyMouseSpecificRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength) {
        // Taken before any strength changes, so a client sync is sent only when directional input
        // appears or disappears.
        boolean directionalBefore = hasDirectionalInput();
        // Toggling in either direction needs a rising edge, the master switch on and work power.
        if (
                "toggle_mouse_control".equals(actionId)
                        && isRisingEdge
                        && defaultEnabled
                        && hasWorkPower()
        ) {
            if (mouseControlEnabled) {
                stopMouseControl();
            } else {
                // Starting takes the view lock from the current free-view level instead of a fixed
                // default.
                setMouseViewLockEnabled(MouseViewLockRedstoneLogic.enabledForSignal(freeViewSignalHigh));
            }
        }
        if ("reset_view".equals(actionId) && isRisingEdge && mouseControlEnabled) {
            PlatformHooks.requestMouseFlightViewReset(this);
        }
            if ("toggle_view_lock".equals(actionId)) {
                // Only a real level change marks the block dirty.
                if (freeViewSignalHigh != isHigh) setChanged();
                freeViewSignalHigh = isHigh;
                // While mouse control is off the level is only remembered and is applied on the
                // next start.
                if (mouseControlEnabled) setMouseViewLockEnabled(MouseViewLockRedstoneLogic.enabledForSignal(isHigh));
            }
            // Strength is clamped into 0..15, so 20 becomes 15 and -3 becomes 0. Non-directional
            // actions compute it but store nothing.
            int signalStrength = Math.max(0, Math.min(15, strength));
            if ("roll_left".equals(actionId)) {
                rollLeftSignal = signalStrength;
                setChanged();
            } else if ("roll_right".equals(actionId)) {
                rollRightSignal = signalStrength;
                setChanged();
            } else if ("pitch_up".equals(actionId)) {
                pitchUpSignal = signalStrength;
                setChanged();
            } else if ("pitch_down".equals(actionId)) {
                pitchDownSignal = signalStrength;
                setChanged();
            } else if ("yaw_left".equals(actionId)) {
                yawLeftSignal = signalStrength;
                setChanged();
            } else if ("yaw_right".equals(actionId)) {
                yawRightSignal = signalStrength;
                setChanged();
            }
            if (directionalBefore != hasDirectionalInput()) {
                sendData();
            }
    }

    /**
     * This is also the only way to start mouse control. It returns early only when control is
     * already running with the same lock, so calling it while stopped always starts a fresh
     * session.
     */
    protected final void setMouseViewLockEnabled(boolean enabled) {
        if (mouseViewLockEnabled == enabled && mouseControlEnabled) {
            return;
        }

        boolean startingMouseControl = !mouseControlEnabled;
        mouseControlEnabled = true;
        mouseViewLockEnabled = enabled;
        // A fresh session drops the previous angular velocity and any neutral-hold direction, and
        // does not request a neutral-hold capture.
        if (startingMouseControl) {
            flightState.hasPreviousAngularVelocity = false;
            flightState.neutralHoldCapturePending = false;
            flightState.hasNeutralHoldDirection = false;
            beginEmptyMouseTargetSession();
        }
        setChanged();
        sendData();
    }

    protected final void stopMouseControl() {
        // Repeated stops are no-ops and send no extra sync.
        if (!mouseControlEnabled && !mouseViewLockEnabled) {
            return;
        }

        mouseControlEnabled = false;
        mouseViewLockEnabled = false;
        flightState.hasPreviousAngularVelocity = false;
        hasMouseRenderTargetOrientation = false;
        // Stopping, unlike starting, requests a neutral-hold capture and clears the render target
        // orientation.
        flightState.neutralHoldCapturePending = true;
        flightState.hasNeutralHoldDirection = false;
        beginEmptyMouseTargetSession();
        setChanged();
        sendData();
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable BlockPos proxyWorldPos) {
        try (
                NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            try {
                notifyProxyLink(linked, linkIndex, null, proxyWorldPos);
            } finally {
                refreshFlightGate();
                var state = flightGate;
                flightGate = new FlightGate(state.revision() + 1L, state.powered(), state.enabled(), state.linked(), state.manual(), state.forward());
            }
        }
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        try (
                NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            try {
                // Checked before the parent handles the unlink. The matching master sources are
                // released after it.
                boolean removedTerminalMaster = !linked && terminalMasterHighSources.stream().anyMatch(source -> source.belongsTo(proxyId, proxyWorldPos));
                super.notifyProxyLink(linked, linkIndex, proxyId, proxyWorldPos);
                if (removedTerminalMaster) releaseTerminalMasterSignals(proxyId, proxyWorldPos);
                // After an unlink, directional and free-view signals that no remaining proxy
                // claims are dropped.
                if (!linked) {
                    clearUnclaimedRollSignals();
                    clearUnclaimedFreeViewSignal();
                }
            } finally {
                refreshFlightGate();
                var state = flightGate;
                flightGate = new FlightGate(state.revision() + 1L, state.powered(), state.enabled(), state.linked(), state.manual(), state.forward());
            }
        }
    }

    @Override
    public boolean acceptsProxy(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return super.acceptsProxy(proxyId, proxyPos);
    }

    @Override
    public int getProxySlot(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return super.getProxySlot(proxyId, proxyPos);
    }

    @Override
    public @Nullable UUID getLinkedProxyId(int slot) {
        return super.getLinkedProxyId(slot);
    }

    @Override
    public void updateProxyActionClaims(BlockPos proxyPos, Set<String> claimedActions) {
        try (
                NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            try {
                updateProxyActionClaims(null, proxyPos, claimedActions);
            } finally {
                refreshFlightGate();
                var state = flightGate;
                flightGate = new FlightGate(state.revision() + 1L, state.powered(), state.enabled(), state.linked(), state.manual(), state.forward());
            }
        }
    }

    @Override
    public void updateProxyActionClaims(@Nullable UUID proxyId, @Nullable BlockPos proxyPos, Set<String> claimedActions) {
        try (
                NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            try {
                // Master sources of this proxy are released only when its new claim set no longer
                // contains master_switch.
                if (!claimedActions.contains("master_switch") && terminalMasterHighSources.stream().anyMatch(source -> source.belongsTo(proxyId, proxyPos))) {
                    releaseTerminalMasterSignals(proxyId, proxyPos);
                }
                super.updateProxyActionClaims(proxyId, proxyPos, claimedActions);
                // Read after the parent stores the new claims. A directional signal survives if
                // this proxy or any other still claims it.
                Set<String> otherClaims = getProxyClaimedActionsExcluding(proxyId, proxyPos);
                clearUnclaimedDirectionalSignals(claimedActions, otherClaims);
                clearUnclaimedFreeViewSignal();
            } finally {
                refreshFlightGate();
                var state = flightGate;
                flightGate = new FlightGate(state.revision() + 1L, state.powered(), state.enabled(), state.linked(), state.manual(), state.forward());
            }
        }
    }

    @Override
    public Set<String> getProxyClaimedActionsExcluding(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return super.getProxyClaimedActionsExcluding(proxyId, proxyPos);
    }

    private void clearUnclaimedDirectionalSignals(Set<String> claimedActions, Set<String> otherClaims) {
        boolean changed = false;
        if (!claimedActions.contains("roll_left") && !otherClaims.contains("roll_left") && rollLeftSignal != 0) {
            rollLeftSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("roll_right") && !otherClaims.contains("roll_right") && rollRightSignal != 0) {
            rollRightSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("pitch_up") && !otherClaims.contains("pitch_up") && pitchUpSignal != 0) {
            pitchUpSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("pitch_down") && !otherClaims.contains("pitch_down") && pitchDownSignal != 0) {
            pitchDownSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("yaw_left") && !otherClaims.contains("yaw_left") && yawLeftSignal != 0) {
            yawLeftSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("yaw_right") && !otherClaims.contains("yaw_right") && yawRightSignal != 0) {
            yawRightSignal = 0;
            changed = true;
        }
        if (changed) {
            setChanged();
            sendData();
        }
    }

    private void clearUnclaimedFreeViewSignal() {
        // Nothing to do when the level is already low or some proxy still claims toggle_view_lock.
        // Otherwise the level drops to low and a running mouse session is locked again.
        if (!freeViewSignalHigh || getProxyClaimedActions().contains("toggle_view_lock")) return;
        freeViewSignalHigh = false;
        if (mouseControlEnabled) setMouseViewLockEnabled(true);
    }

    /**
     * Clears all six directional strengths, not only roll, against the claims of every remaining
     * proxy.
     */
    private void clearUnclaimedRollSignals() {
        Set<String> claimedActions = getProxyClaimedActions();
        boolean changed = false;
        if (!claimedActions.contains("roll_left") && rollLeftSignal != 0) {
            rollLeftSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("roll_right") && rollRightSignal != 0) {
            rollRightSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("pitch_up") && pitchUpSignal != 0) {
            pitchUpSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("pitch_down") && pitchDownSignal != 0) {
            pitchDownSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("yaw_left") && yawLeftSignal != 0) {
            yawLeftSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("yaw_right") && yawRightSignal != 0) {
            yawRightSignal = 0;
            changed = true;
        }
        if (changed) {
            setChanged();
            sendData();
        }
    }

    public void setDefaultEnabled(boolean defaultEnabled) {
        try (
                NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            try {
                // An unchanged value returns early, but the finally block still raises the gate
                // revision.
                if (this.defaultEnabled == defaultEnabled) {
                    return;
                }
                this.defaultEnabled = defaultEnabled;
                // Turning the master switch off also ends mouse control.
                if (!defaultEnabled) {
                    stopMouseControl();
                }
                setChanged();
                sendData();
            } finally {
                refreshFlightGate();
                var state = flightGate;
                flightGate = new FlightGate(state.revision() + 1L, state.powered(), state.enabled(), state.linked(), state.manual(), state.forward());
            }
        }
    }

}
