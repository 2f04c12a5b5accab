/*
 * Registers the mod's network payloads with NeoForge and carries out the server side of each
 * client request. Client-to-server handlers queue their work onto the main thread. They then check
 * the sender's distance, open menu, container id or config revision against the live block entity
 * before applying anything, and many answer with a snapshot payload. Server-to-client payloads go
 * to replaceable handler fields that start as no-ops and are filled in through the public setters.
 * Menu-bound requests resolve through the active-menu helpers, which close a menu whose block
 * entity is gone or replaced.
 */
package ace.flight.neoforge;

import ace.flight.api.IFCCThruster;
import ace.flight.block.AltitudeHoldBlockEntity;
import ace.flight.block.AngularVelocityCouplerBlockEntity;
import ace.flight.block.AttitudeDisplayBlockEntity;
import ace.flight.block.AttitudeHoldBlockEntity;
import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.CreativeFlightControlComputerMenu;
import ace.flight.block.CreativeFlightTerminal;
import ace.flight.block.DistanceCouplerBlockEntity;
import ace.flight.block.FccSolverIterations;
import ace.flight.block.FlightControlComputerAfnMenu;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerMenu;
import ace.flight.block.FlightControlRedstoneProxyBlockEntity;
import ace.flight.block.FlightControlRedstoneProxyMenu;
import ace.flight.block.HudProjectorBlockEntity;
import ace.flight.block.IntegratedSailMenu;
import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.block.MouseFlightControllerMenu;
import ace.flight.block.NavigationProfileBuilderBlockEntity;
import ace.flight.block.NavigationProfileBuilderMenu;
import ace.flight.block.NavigationTerminalBlockEntity;
import ace.flight.block.NavigationTerminalMenu;
import ace.flight.block.VelocityCouplerBlockEntity;
import ace.flight.compat.afn.FccAfnHost;
import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;
import ace.flight.item.CalculatorItem;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.navigation.FixedWingApproachDistance;
import ace.flight.navigation.FixedWingAxialDemand;
import ace.flight.navigation.FixedWingFlightHeights;
import ace.flight.navigation.FixedWingGlideAngle;
import ace.flight.navigation.FixedWingLandingPitch;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.neoforge.network.SmartVectorThrusterServerPayloadHandlers;
import ace.flight.network.CaptureNavigationProfileBuilderAfnChannelPayload;
import ace.flight.network.DeleteCalculatorRecordPayload;
import ace.flight.network.RemoveRedstoneProxyLinkPayload;
import ace.flight.network.RequestFccFixedWingPagePayload;
import ace.flight.network.RequestNavigationProfileBuilderSnapshotPayload;
import ace.flight.network.RequestNavigationTerminalSnapshotPayload;
import ace.flight.network.RequestOpenFccAfnConfigPayload;
import ace.flight.network.RequestOpenFccMainMenuPayload;
import ace.flight.network.RequestRedstoneProxyEditorSnapshotPayload;
import ace.flight.network.ResetMouseFlightViewPayload;
import ace.flight.network.SetAltitudeHoldGainsPayload;
import ace.flight.network.SetAngularVelocityCouplerConfigPayload;
import ace.flight.network.SetAttitudeDisplayConfigPayload;
import ace.flight.network.SetAttitudeHoldConfigPayload;
import ace.flight.network.SetCreativeFlapConfigPayload;
import ace.flight.network.SetCreativeFlightControlComputerConfigPayload;
import ace.flight.network.SetDistanceCouplerConfigPayload;
import ace.flight.network.SetFccAfnEnabledPayload;
import ace.flight.network.SetFccAfnInfiniteRangePayload;
import ace.flight.network.SetFccAfnPosePayload;
import ace.flight.network.SetFccAirframeModePayload;
import ace.flight.network.SetFccAllocationPriorityPayload;
import ace.flight.network.SetFccApproachDistancePayload;
import ace.flight.network.SetFccAxialDemandPayload;
import ace.flight.network.SetFccClimbAnglePayload;
import ace.flight.network.SetFccCruiseHeightPayload;
import ace.flight.network.SetFccFlightHeightPayload;
import ace.flight.network.SetFccGlideAnglePayload;
import ace.flight.network.SetFccLandingPitchPayload;
import ace.flight.network.SetFccMotionDebugPayload;
import ace.flight.network.SetFccSolverIterationsPayload;
import ace.flight.network.SetFlightComputerModePayload;
import ace.flight.network.SetGyroscopicPropellerConfigPayload;
import ace.flight.network.SetHudProjectorConfigPayload;
import ace.flight.network.SetIntegratedSailDefaultEnabledPayload;
import ace.flight.network.SetIntegratedSailSettingsPayload;
import ace.flight.network.SetMouseFlightControllerConfigPayload;
import ace.flight.network.SetMouseFlightDebugPayload;
import ace.flight.network.SetMouseFlightTargetPayload;
import ace.flight.network.SetNavigationPathDisplayPayload;
import ace.flight.network.SetNavigationProfileBuilderConfigPayload;
import ace.flight.network.SetNavigationTerminalConfigPayload;
import ace.flight.network.SetRedstoneProxyMappingsPayload;
import ace.flight.network.SetSmartVectorThrusterControlModePayload;
import ace.flight.network.SetSmartVectorThrusterDefaultEnabledPayload;
import ace.flight.network.SetSmartVectorThrusterFlameColorPayload;
import ace.flight.network.SetSmartVectorThrusterFlameLengthPayload;
import ace.flight.network.SetSmartVectorThrusterFlameModePayload;
import ace.flight.network.SetSmartVectorThrusterFlamePayload;
import ace.flight.network.SetSmartVectorThrusterHalfAnglePayload;
import ace.flight.network.SetSmartVectorThrusterNozzleRotationSpeedPayload;
import ace.flight.network.SetSmartVectorThrusterSmallIdleAnglesPayload;
import ace.flight.network.SetSmartVectorThrusterSoundVolumePayload;
import ace.flight.network.SetSmartVectorThrusterThrustLimitPayload;
import ace.flight.network.SetVelocityCouplerConfigPayload;
import ace.flight.network.SonicBoomCloudPayload;
import ace.flight.network.SyncMouseFlightTargetPayload;
import ace.flight.network.SyncNavigationPathDisplayPayload;
import ace.flight.network.SyncNavigationProfileBuilderAfnChannelPayload;
import ace.flight.network.SyncNavigationProfileBuilderSnapshotPayload;
import ace.flight.network.SyncNavigationTerminalSnapshotPayload;
import ace.flight.network.SyncRedstoneProxyEditorSnapshotPayload;
import ace.flight.network.ToolGunSelectionActionPayload;
import ace.flight.physics.AllocationPriority;
import ace.flight.physics.FccAirframeMode;
import ace.flight.physics.FixedWingCruise;
import ace.flight.physics.MotionDiagnostics;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.FaceAssignment;
import ace.flight.redstone.ProxyChannelInput;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneProxyConstraints;
import ace.flight.redstone.RedstoneProxyEditorSessionGuard;
import ace.flight.redstone.WirelessRedstoneFrequency;
import ace.flight.remote.ProxyControllerBindings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "create_flight_control")
public final class FlightNetworkingNeoForge {
    /**
     * Client reaction to a path-display sync. It starts as a no-op, so a sync that arrives before
     * a real handler is installed is dropped. Unlike the handler fields below, this one is not
     * volatile.
     */
    private static Consumer<SyncNavigationPathDisplayPayload> navigationPathHandler = payload -> {
    };

    /**
     * A null handler fails here with NullPointerException from Objects.requireNonNull, not with
     * the IllegalArgumentException the other setters throw. Either way the field never holds null,
     * so the payload lambda can call it without a check.
     */
    public static void setNavigationPathDisplayHandler(Consumer<SyncNavigationPathDisplayPayload> handler) {
        navigationPathHandler = Objects.requireNonNull(handler);
    }

    /**
     * The class holds only static state and methods, so it is never instantiated.
     */
    private FlightNetworkingNeoForge() {
    }

    /**
     * Client hook for the sonic-boom cloud payload. It is volatile so a handler installed from one
     * thread is seen by the thread that later dispatches the payload. The default no-op silently
     * discards payloads until a handler is set.
     */
    private static volatile SonicBoomCloudHandler sonicBoomCloudHandler = (payload, context) -> {
    };

    /**
     * Client hook for the view-reset notice sent by sendMouseFlightViewReset. It is a no-op until
     * replaced.
     */
    private static volatile MouseFlightViewResetHandler mouseFlightViewResetHandler = (payload, context) -> {
    };

    /**
     * Client hook for the target rebase sync sent by sendMouseFlightTargetSync. The client is
     * expected to echo its revision back as appliedRevision.
     */
    private static volatile MouseFlightTargetSyncHandler mouseFlightTargetSyncHandler = (payload, context) -> {
    };

    /**
     * Client hook for the mouse-flight debug toggle payload. It is a no-op until replaced.
     */
    private static volatile MouseFlightDebugHandler mouseFlightDebugHandler = (payload, context) -> {
    };

    /**
     * Client hook for redstone proxy editor snapshots built by sendRedstoneProxySnapshot.
     */
    private static volatile RedstoneProxySnapshotHandler redstoneProxySnapshotHandler = (payload, context) -> {
    };

    /**
     * Client hook for navigation profile builder snapshots built by
     * sendNavigationProfileBuilderSnapshot.
     */
    private static volatile NavigationProfileBuilderSnapshotHandler navigationProfileBuilderSnapshotHandler =
            (payload, context) -> {
            };

    /**
     * Client hook for the per-channel capture result sent by
     * handleCaptureNavigationProfileBuilderAfnChannel.
     */
    private static volatile NavigationProfileBuilderAfnChannelHandler navigationProfileBuilderAfnChannelHandler =
            (payload, context) -> {
            };

    /**
     * Client hook for navigation terminal snapshots built by sendNavigationTerminalSnapshot.
     */
    private static volatile NavigationTerminalSnapshotHandler navigationTerminalSnapshotHandler =
            (payload, context) -> {
            };

    /**
     * Rejecting null keeps the invariant that handleSonicBoomCloud can call the field directly.
     * The previous handler is simply replaced, so only one handler is active at a time.
     */
    public static void setSonicBoomCloudHandler(SonicBoomCloudHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler");
        }
        sonicBoomCloudHandler = handler;
    }

    /**
     * Same null rule and replace-not-add behaviour, for the view-reset handler that
     * handleMouseFlightViewReset calls.
     */
    public static void setMouseFlightViewResetHandler(MouseFlightViewResetHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler");
        }
        mouseFlightViewResetHandler = handler;
    }

    /**
     * Same null rule, for the handler that receives target syncs through
     * handleMouseFlightTargetSync.
     */
    public static void setMouseFlightTargetSyncHandler(MouseFlightTargetSyncHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler");
        }
        mouseFlightTargetSyncHandler = handler;
    }

    /**
     * Same null rule, for the debug handler that handleMouseFlightDebug calls.
     */
    public static void setMouseFlightDebugHandler(MouseFlightDebugHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler");
        }
        mouseFlightDebugHandler = handler;
    }

    /**
     * Same null rule, for the handler that handleRedstoneProxySnapshot calls.
     */
    public static void setRedstoneProxySnapshotHandler(RedstoneProxySnapshotHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler");
        }
        redstoneProxySnapshotHandler = handler;
    }

    /**
     * Same null rule, for the handler that handleNavigationProfileBuilderSnapshot calls.
     */
    public static void setNavigationProfileBuilderSnapshotHandler(NavigationProfileBuilderSnapshotHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler");
        }
        navigationProfileBuilderSnapshotHandler = handler;
    }

    /**
     * Same null rule, for the handler that handleNavigationProfileBuilderAfnChannel calls.
     */
    public static void setNavigationProfileBuilderAfnChannelHandler(NavigationProfileBuilderAfnChannelHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler");
        }
        navigationProfileBuilderAfnChannelHandler = handler;
    }

    /**
     * Same null rule, for the handler that handleNavigationTerminalSnapshot calls.
     */
    public static void setNavigationTerminalSnapshotHandler(NavigationTerminalSnapshotHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler");
        }
        navigationTerminalSnapshotHandler = handler;
    }

    /**
     * Reset notices are sent only to the controller's current owner.
     */
    public static void sendMouseFlightViewReset(MouseFlightControllerBlockEntity controller) {
        // Only a server-side level has connected players to notify. When called on a client copy
        // of the controller, the method does nothing.
        if (!(controller.getLevel() instanceof ServerLevel)) {
            return;
        }
        // MouseFlightControlAuthority decides who owns the controller. When nobody does (null),
        // there is no one whose view needs resetting, so nothing is sent.
        ServerPlayer owner = MouseFlightControlAuthority.owner(controller);
        if (owner == null) {
            return;
        }
        // The payload carries only the controller position, which lets the receiving client tell
        // which controller's view to reset.
        ResetMouseFlightViewPayload payload = new ResetMouseFlightViewPayload(controller.getBlockPos());
        PacketDistributor.sendToPlayer(owner, payload);
    }

    /**
     * Non-finite target directions are quietly not sent.
     */
    private static void sendMouseFlightTargetSync(
            ServerPlayer player,
            MouseFlightControllerBlockEntity controller,
            MouseFlightControllerBlockEntity.MouseTargetRebaseSync sync) {
        if (!Double.isFinite(sync.directionX())
                || !Double.isFinite(sync.directionY())
                || !Double.isFinite(sync.directionZ())) {
            return;
        }
        // Each direction component is narrowed from double to float for the wire. The revision and
        // followNose flag travel with it so the client can later confirm this exact revision
        // through appliedRevision, which applyMouseFlightTarget compares before accepting client
        // directions again.
        PacketDistributor.sendToPlayer(player, new SyncMouseFlightTargetPayload(
                controller.getBlockPos(),
                sync.revision(),
                sync.followNose(),
                (float) sync.directionX(),
                (float) sync.directionY(),
                (float) sync.directionZ()));
    }

    /**
     * Runs once during payload registration. Each playToServer entry pairs a payload type and
     * codec with the server method that handles it, and each playToClient entry pairs one with the
     * client-side dispatch. Adding a payload means adding an entry here, or it is never decoded.
     */
    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // optional() marks this channel as not required on the other side, so a connection can
        // proceed without the path-display pair. The remaining payloads use the second,
        // non-optional registrar.
        event.registrar("1")
                .optional()
                .playToServer(
                        SetNavigationPathDisplayPayload.TYPE,
                        SetNavigationPathDisplayPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            // The path-display handler needs a ServerPlayer to look up the open
                            // menu, so any other player type is ignored.
                            if (context.player() instanceof ServerPlayer player) {
                                handleNavigationPathDisplayRequest(player, payload);
                            }
                        }))
                .playToClient(
                        SyncNavigationPathDisplayPayload.TYPE,
                        SyncNavigationPathDisplayPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> navigationPathHandler.accept(payload)));

        // This registrar is not marked optional, so both sides must register these payloads under
        // the same version string for the channel to match.
        event.registrar("create_flight_control_mouse_input_handoff_v22")
                .playToServer(
                        SetAttitudeDisplayConfigPayload.TYPE,
                        SetAttitudeDisplayConfigPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetAttitudeDisplayConfig)
                .playToServer(
                        SetAttitudeHoldConfigPayload.TYPE,
                        SetAttitudeHoldConfigPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetAttitudeHoldConfig)
                .playToServer(
                        SetMouseFlightControllerConfigPayload.TYPE,
                        SetMouseFlightControllerConfigPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetMouseFlightControllerConfig)
                .playToServer(
                        SetMouseFlightTargetPayload.TYPE,
                        SetMouseFlightTargetPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetMouseFlightTarget)
                .playToServer(
                        SetAltitudeHoldGainsPayload.TYPE,
                        SetAltitudeHoldGainsPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetAltitudeGains)
                .playToServer(
                        SetHudProjectorConfigPayload.TYPE,
                        SetHudProjectorConfigPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetHudProjectorConfig)
                .playToServer(
                        SetVelocityCouplerConfigPayload.TYPE,
                        SetVelocityCouplerConfigPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetVelocityCouplerConfig)
                .playToServer(
                        SetDistanceCouplerConfigPayload.TYPE,
                        SetDistanceCouplerConfigPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetDistanceCouplerConfig)
                .playToServer(
                        SetAngularVelocityCouplerConfigPayload.TYPE,
                        SetAngularVelocityCouplerConfigPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetAngularVelocityCouplerConfig)
                .playToServer(
                        SetCreativeFlightControlComputerConfigPayload.TYPE,
                        SetCreativeFlightControlComputerConfigPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetCreativeFlightControlComputerConfig)
                .playToServer(
                        SetCreativeFlapConfigPayload.TYPE,
                        SetCreativeFlapConfigPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            // Decorative flap settings are accepted only from an open creative
                            // computer menu for the same position. The menu must not be in flap
                            // binding selection, must still be valid, and must hold a server block
                            // entity that is the very instance now in the level at that position.
                            var player = context.player();
                            var openMenu = player.containerMenu;
                            if (!(openMenu instanceof CreativeFlightControlComputerMenu menu)
                                    || menu.isFlapBindingSelection()
                                    || !menu.getBlockPos().equals(payload.pos())
                                    || !menu.stillValid(player)
                                    || menu.getServerBlockEntity() == null
                                    || menu.getServerBlockEntity() != player.level().getBlockEntity(payload.pos())) {
                                return;
                            }
                            // Only reached after every menu and identity check above has passed,
                            // so the flaps of the exact block the player is editing receive the
                            // config.
                            menu.getServerBlockEntity().getDecorativeFlaps().config(payload.config());
                        }))
                .playToServer(
                        SetFlightComputerModePayload.TYPE,
                        SetFlightComputerModePayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFlightComputerMode)
                .playToServer(
                        RequestOpenFccAfnConfigPayload.TYPE,
                        RequestOpenFccAfnConfigPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleRequestOpenFccAfnConfig)
                .playToServer(
                        RequestOpenFccMainMenuPayload.TYPE,
                        RequestOpenFccMainMenuPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleRequestOpenFccMainMenu)
                .playToServer(
                        SetFccSolverIterationsPayload.TYPE,
                        SetFccSolverIterationsPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccSolverIterations)
                .playToServer(
                        SetFccAllocationPriorityPayload.TYPE,
                        SetFccAllocationPriorityPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccAllocationPriority)
                .playToServer(
                        SetFccFlightHeightPayload.TYPE,
                        SetFccFlightHeightPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccFlightHeight)
                .playToServer(
                        SetFccCruiseHeightPayload.TYPE,
                        SetFccCruiseHeightPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccCruiseHeight)
                .playToServer(
                        RequestFccFixedWingPagePayload.TYPE,
                        RequestFccFixedWingPagePayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleRequestFccFixedWingPage)
                .playToServer(
                        SetFccAxialDemandPayload.TYPE,
                        SetFccAxialDemandPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccAxialDemand)
                .playToServer(
                        SetFccApproachDistancePayload.TYPE,
                        SetFccApproachDistancePayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccApproachDistance)
                .playToServer(
                        SetFccGlideAnglePayload.TYPE,
                        SetFccGlideAnglePayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccGlideAngle)
                .playToServer(
                        SetFccLandingPitchPayload.TYPE,
                        SetFccLandingPitchPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccLandingPitch)
                .playToServer(
                        SetFccClimbAnglePayload.TYPE,
                        SetFccClimbAnglePayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccClimbAngle)
                .playToServer(
                        SetFccAirframeModePayload.TYPE,
                        SetFccAirframeModePayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccAirframeMode)
                .playToServer(
                        SetFccAfnEnabledPayload.TYPE,
                        SetFccAfnEnabledPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccAfnEnabled)
                .playToServer(
                        SetFccAfnPosePayload.TYPE,
                        SetFccAfnPosePayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccAfnPose)
                .playToServer(
                        SetFccAfnInfiniteRangePayload.TYPE,
                        SetFccAfnInfiniteRangePayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetFccAfnInfiniteRange)
                .playToServer(
                        SetGyroscopicPropellerConfigPayload.TYPE,
                        SetGyroscopicPropellerConfigPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetGyroscopicPropellerConfig)
                .playToServer(
                        SetSmartVectorThrusterFlamePayload.TYPE,
                        SetSmartVectorThrusterFlamePayload.STREAM_CODEC,
                        SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterFlame)
                .playToServer(
                        SetSmartVectorThrusterHalfAnglePayload.TYPE,
                        SetSmartVectorThrusterHalfAnglePayload.STREAM_CODEC,
                        SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterHalfAngle)
                .playToServer(
                        SetSmartVectorThrusterFlameModePayload.TYPE,
                        SetSmartVectorThrusterFlameModePayload.STREAM_CODEC,
                        SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterFlameMode)
                .playToServer(
                        SetSmartVectorThrusterFlameColorPayload.TYPE,
                        SetSmartVectorThrusterFlameColorPayload.STREAM_CODEC,
                        SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterFlameColor)
                .playToServer(
                        SetSmartVectorThrusterFlameLengthPayload.TYPE,
                        SetSmartVectorThrusterFlameLengthPayload.STREAM_CODEC,
                        SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterFlameLength)
                .playToServer(
                        SetSmartVectorThrusterSoundVolumePayload.TYPE,
                        SetSmartVectorThrusterSoundVolumePayload.STREAM_CODEC,
                        SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterSoundVolume)
                .playToServer(
                        SetSmartVectorThrusterNozzleRotationSpeedPayload.TYPE,
                        SetSmartVectorThrusterNozzleRotationSpeedPayload.STREAM_CODEC,
                        SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterNozzleRotationSpeed)
                .playToServer(
                        SetSmartVectorThrusterSmallIdleAnglesPayload.TYPE,
                        SetSmartVectorThrusterSmallIdleAnglesPayload.STREAM_CODEC,
                        SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterSmallIdleAngles)
                .playToServer(
                        SetSmartVectorThrusterThrustLimitPayload.TYPE,
                        SetSmartVectorThrusterThrustLimitPayload.STREAM_CODEC,
                        SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterThrustLimit)
                .playToServer(
                        SetIntegratedSailSettingsPayload.TYPE,
                        SetIntegratedSailSettingsPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            // Sail settings are routed by container id only. A stale packet for a
                            // menu that has since closed or changed does not match and is dropped,
                            // and the menu itself applies the values with the player as context.
                            var player = context.player();
                            var openMenu = player.containerMenu;
                            if (openMenu instanceof IntegratedSailMenu menu && menu.containerId == payload.containerId()) {
                                menu.applySettings(player, payload.defaultEnabled(), payload.mode());
                            }
                        }))
                .playToServer(
                        SetIntegratedSailDefaultEnabledPayload.TYPE,
                        SetIntegratedSailDefaultEnabledPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            // Same container-id routing as the settings payload, but only the
                            // default-enabled flag is applied.
                            var player = context.player();
                            var openMenu = player.containerMenu;
                            if (openMenu instanceof IntegratedSailMenu menu && menu.containerId == payload.containerId()) {
                                menu.applyDefaultEnabled(player, payload.defaultEnabled());
                            }
                        }))
                .playToServer(
                        SetSmartVectorThrusterControlModePayload.TYPE,
                        SetSmartVectorThrusterControlModePayload.STREAM_CODEC,
                        SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterControlMode)
                .playToServer(
                        SetSmartVectorThrusterDefaultEnabledPayload.TYPE,
                        SetSmartVectorThrusterDefaultEnabledPayload.STREAM_CODEC,
                        SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterDefaultEnabled)
                .playToServer(
                        RequestNavigationProfileBuilderSnapshotPayload.TYPE,
                        RequestNavigationProfileBuilderSnapshotPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleRequestNavigationProfileBuilderSnapshot)
                .playToServer(
                        SetNavigationProfileBuilderConfigPayload.TYPE,
                        SetNavigationProfileBuilderConfigPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetNavigationProfileBuilderConfig)
                .playToServer(
                        CaptureNavigationProfileBuilderAfnChannelPayload.TYPE,
                        CaptureNavigationProfileBuilderAfnChannelPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleCaptureNavigationProfileBuilderAfnChannel)
                .playToServer(
                        RequestNavigationTerminalSnapshotPayload.TYPE,
                        RequestNavigationTerminalSnapshotPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleRequestNavigationTerminalSnapshot)
                .playToServer(
                        SetNavigationTerminalConfigPayload.TYPE,
                        SetNavigationTerminalConfigPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetNavigationTerminalConfig)
                .playToServer(
                        RequestRedstoneProxyEditorSnapshotPayload.TYPE,
                        RequestRedstoneProxyEditorSnapshotPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleRequestRedstoneProxyEditorSnapshot)
                .playToServer(
                        SetRedstoneProxyMappingsPayload.TYPE,
                        SetRedstoneProxyMappingsPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSetRedstoneProxyMappings)
                .playToServer(
                        RemoveRedstoneProxyLinkPayload.TYPE,
                        RemoveRedstoneProxyLinkPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleRemoveRedstoneProxyLink)
                .playToServer(
                        DeleteCalculatorRecordPayload.TYPE,
                        DeleteCalculatorRecordPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            // Dead players and spectators cannot edit calculator records.
                            var player = context.player();
                            if (!player.isAlive() || player.isSpectator()) {
                                return;
                            }
                            // The hand comes from the payload. CalculatorItem.delete decides
                            // whether that stack is a calculator holding the given calculator and
                            // record ids.
                            var stack = player.getItemInHand(payload.hand());
                            // Inventory is marked changed and the inventory menu re-synced only
                            // when delete reports a change. A miss (wrong item, unknown id) sends
                            // nothing back.
                            if (CalculatorItem.delete(stack, payload.calculatorId(), payload.recordId())) {
                                player.getInventory().setChanged();
                                player.inventoryMenu.broadcastChanges();
                            }
                        }))
                .playToServer(
                        ToolGunSelectionActionPayload.TYPE,
                        ToolGunSelectionActionPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleToolGunSelectionAction)
                .playToClient(
                        SonicBoomCloudPayload.TYPE,
                        SonicBoomCloudPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleSonicBoomCloud)
                .playToClient(
                        ResetMouseFlightViewPayload.TYPE,
                        ResetMouseFlightViewPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleMouseFlightViewReset)
                .playToClient(
                        SyncMouseFlightTargetPayload.TYPE,
                        SyncMouseFlightTargetPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleMouseFlightTargetSync)
                .playToClient(
                        SetFccMotionDebugPayload.TYPE,
                        SetFccMotionDebugPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() ->
                                MotionDiagnostics.setClientEnabled(payload.enabled())))
                .playToClient(
                        SetMouseFlightDebugPayload.TYPE,
                        SetMouseFlightDebugPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleMouseFlightDebug)
                .playToClient(
                        SyncNavigationProfileBuilderSnapshotPayload.TYPE,
                        SyncNavigationProfileBuilderSnapshotPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleNavigationProfileBuilderSnapshot)
                .playToClient(
                        SyncNavigationProfileBuilderAfnChannelPayload.TYPE,
                        SyncNavigationProfileBuilderAfnChannelPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleNavigationProfileBuilderAfnChannel)
                .playToClient(
                        SyncNavigationTerminalSnapshotPayload.TYPE,
                        SyncNavigationTerminalSnapshotPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleNavigationTerminalSnapshot)
                .playToClient(
                        SyncRedstoneProxyEditorSnapshotPayload.TYPE,
                        SyncRedstoneProxyEditorSnapshotPayload.STREAM_CODEC,
                        FlightNetworkingNeoForge::handleRedstoneProxySnapshot);
    }

    /**
     * These client-bound dispatchers read the handler field at call time, so a handler installed
     * after registration still takes effect. None of them call enqueueWork, so each installed
     * handler gets the raw context and must schedule its own main-thread work when it needs one.
     */
    private static void handleSonicBoomCloud(SonicBoomCloudPayload payload, IPayloadContext context) {
        sonicBoomCloudHandler.handle(payload, context);
    }

    private static void handleMouseFlightViewReset(ResetMouseFlightViewPayload payload, IPayloadContext context) {
        mouseFlightViewResetHandler.handle(payload, context);
    }

    private static void handleMouseFlightTargetSync(SyncMouseFlightTargetPayload payload, IPayloadContext context) {
        mouseFlightTargetSyncHandler.handle(payload, context);
    }

    private static void handleMouseFlightDebug(SetMouseFlightDebugPayload payload, IPayloadContext context) {
        mouseFlightDebugHandler.handle(payload, context);
    }

    private static void handleRedstoneProxySnapshot(SyncRedstoneProxyEditorSnapshotPayload payload, IPayloadContext context) {
        redstoneProxySnapshotHandler.handle(payload, context);
    }

    private static void handleNavigationProfileBuilderSnapshot(
            SyncNavigationProfileBuilderSnapshotPayload payload,
            IPayloadContext context) {
        navigationProfileBuilderSnapshotHandler.handle(payload, context);
    }

    private static void handleNavigationProfileBuilderAfnChannel(
            SyncNavigationProfileBuilderAfnChannelPayload payload,
            IPayloadContext context) {
        navigationProfileBuilderAfnChannelHandler.handle(payload, context);
    }

    private static void handleNavigationTerminalSnapshot(
            SyncNavigationTerminalSnapshotPayload payload,
            IPayloadContext context) {
        navigationTerminalSnapshotHandler.handle(payload, context);
    }

    // -------------------------------------------------------
    // Server-side handlers (on logical server thread)
    // -------------------------------------------------------

    private static void handleSetAttitudeHoldConfig(SetAttitudeHoldConfigPayload payload, IPayloadContext context) {
        // This and the other server handlers wrap their body in enqueueWork so the world and block
        // entity are touched on the main thread. Nothing is sent back, so a rejected request
        // leaves the client showing its own values.
        context.enqueueWork(() -> {
            Player player = context.player();
            // NaN or infinite gains are refused before anything else is looked up, so they never
            // reach the block entity.
            if (!Double.isFinite(payload.kp()) || !Double.isFinite(payload.kd())) return;
            // The squared distance from the block centre must be at most 64, that is within 8
            // blocks. For example, a player offset (6, 5, 0) from the centre gives 36 + 25 = 61
            // and is accepted, while (6, 6, 0) gives 72 and is refused.
            if (player.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5,
                    payload.pos().getZ() + 0.5) > 64) return;
            // The block entity is read from the live level at the payload position. Anything other
            // than an attitude hold there, including an empty position, leaves the request without
            // effect.
            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof AttitudeHoldBlockEntity be) {
                // The mode and body-forward indices from the client are turned into enum values by
                // fromControlIndex before storage, so the block entity receives typed values
                // rather than raw ints.
                be.setConfig(payload.kp(), payload.kd(), AttitudeHoldMode.fromControlIndex(payload.modeIndex()),
                        BodyForwardFacing.fromControlIndex(payload.bodyForwardIndex()), payload.defaultEnabled());
            }
        });
    }

    private static void handleSetMouseFlightControllerConfig(
            SetMouseFlightControllerConfigPayload payload, IPayloadContext context) {
        // Unlike most config handlers, the range check here comes before anything else and no gain
        // is checked for finiteness in this method.
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5,
                    payload.pos().getZ() + 0.5) > 64) {
                return;
            }
            // resolve maps whatever block entity stands at the position to its mouse-flight
            // controller. A null result means there is none, and the request stops.
            MouseFlightControllerBlockEntity controller =
                    MouseFlightControllerBlockEntity.resolve(player.level().getBlockEntity(payload.pos()));
            if (controller == null) {
                return;
            }
            // Controllers inside a creative terminal only accept configuration
            // from their own open, still valid menu.
            if (controller instanceof CreativeFlightTerminal) {
                var openMenu = player.containerMenu;
                if (!(openMenu instanceof MouseFlightControllerMenu menu)
                        || !menu.getBlockPos().equals(payload.pos())
                        || !menu.stillValid(player)) {
                    return;
                }
            }
            // Every field of the payload is passed positionally. The argument order must match
            // setConfig's parameter order exactly, since many of the values share a type and a
            // swap would not be caught by the compiler.
            controller.setConfig(
                    payload.defaultEnabled(),
                    BodyForwardFacing.fromControlIndex(payload.bodyForwardIndex()),
                    payload.mouseSensitivity(),
                    payload.maxAimAngleDegrees(),
                    payload.pitchKp(),
                    payload.pitchKd(),
                    payload.yawKp(),
                    payload.yawKd(),
                    payload.rollKp(),
                    payload.rollKd(),
                    payload.maxPitchAcceleration(),
                    payload.maxYawAcceleration(),
                    payload.maxRollAcceleration(),
                    payload.maxBankDegrees(),
                    payload.aggressiveTurnDegrees(),
                    payload.noseCrosshairDistance(),
                    payload.maxPitchVelocity(),
                    payload.maxYawVelocity(),
                    payload.maxRollVelocity(),
                    payload.redstonePitchKp(),
                    payload.redstonePitchKd(),
                    payload.redstoneYawKp(),
                    payload.redstoneYawKd(),
                    payload.redstoneRollKp(),
                    payload.redstoneRollKd(),
                    payload.redstoneMaxPitchVelocity(),
                    payload.redstoneMaxYawVelocity(),
                    payload.redstoneMaxRollVelocity(),
                    payload.sableCameraCenterYOffset(),
                    payload.mouseTargetYOffset(),
                    payload.syncRedstoneMaxAngularVelocity(),
                    payload.targetReticleColor(),
                    payload.aircraftReticleColor());
        });
    }

    /**
     * Public entry point bound in registerPayloads. It only queues the real work, so the authority
     * checks and controller updates in applyMouseFlightTarget run on the main thread.
     */
    public static void handleSetMouseFlightTarget(
            SetMouseFlightTargetPayload payload, IPayloadContext context) {
        enqueueMouseFlightTarget(payload, context);
    }

    private static void enqueueMouseFlightTarget(
            SetMouseFlightTargetPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> applyMouseFlightTarget(payload, context));
    }

    private static void applyMouseFlightTarget(
            SetMouseFlightTargetPayload payload, IPayloadContext context) {
        // A NaN or infinite component would poison both the length test and the stored direction,
        // so the whole packet is ignored before any lookup.
        if (!Float.isFinite(payload.directionX()) || !Float.isFinite(payload.directionY())
                || !Float.isFinite(payload.directionZ())) {
            return;
        }
        // The ownership lease is tracked per ServerPlayer, so only a server player can steer the
        // controller.
        if (!(context.player() instanceof ServerPlayer player)) return;
        MouseFlightControllerBlockEntity controller =
                MouseFlightControllerBlockEntity.resolve(player.level().getBlockEntity(payload.pos()));
        if (controller == null) {
            controller = MouseFlightControllerBlockEntity.resolve(
                    player.level().getBlockEntity(payload.pos()));
        }
        if (controller == null) {
            return;
        }
        // The squared length decides between release and steering. For example, (0.00005, 0, 0)
        // gives 2.5e-9, below 1e-8 (length below 1e-4), so it counts as a release, while (0.1, 0,
        // 0) gives 0.01 and is handled as a direction.
        double lengthSquared = payload.directionX() * payload.directionX()
                + payload.directionY() * payload.directionY()
                + payload.directionZ() * payload.directionZ();
        if (lengthSquared < 1.0e-8D) {
            // The stored target is cleared only when the authority confirms this player actually
            // released a lease it held. A zero vector from anyone else changes nothing.
            if (MouseFlightControlAuthority.releaseTarget(player, controller)) {
                controller.clearTargetDirection();
            }
            return;
        }

        // The authority answers REJECTED, CLAIMED, or some other value for a lease this player
        // already holds. The three branches below handle those cases in that order.
        MouseFlightControlAuthority.TargetLeaseResult leaseResult =
                MouseFlightControlAuthority.acceptTarget(player, controller);
        // Another player holds the controller, so this player's direction is discarded.
        if (leaseResult == MouseFlightControlAuthority.TargetLeaseResult.REJECTED) {
            return;
        }
        // On a fresh claim, the client's direction seeds the lease baseline, and the resulting
        // sync is sent straight back so the client adopts the server's revision. The direction is
        // not applied as a normal target in this packet.
        if (leaseResult == MouseFlightControlAuthority.TargetLeaseResult.CLAIMED) {
            var baseline = controller.beginMouseTargetLease(
                    payload.directionX(),
                    payload.directionY(),
                    payload.directionZ());
            sendMouseFlightTargetSync(player, controller, baseline);
            return;
        }

        // The rebase state is read before the refresh call below, so the revision compared and
        // possibly resent is the one captured here.
        var rebaseSync = controller.mouseTargetRebaseSync();
        if (rebaseSync.gatesClientDirection()) {
            // Recompute the rebase before checking the client's acknowledgement.
            controller.refreshMouseTargetDuringRebase();
            if (payload.appliedRevision() != rebaseSync.revision()) {
                // The client has not applied the current revision yet; resend it.
                sendMouseFlightTargetSync(player, controller, rebaseSync);
                return;
            }
            // When the client has applied the current revision but the rebase follows the nose,
            // the method returns without acknowledging, and the client direction stays gated.
            if (rebaseSync.followNose()) {
                return;
            }
            // A matching revision outside follow-nose mode acknowledges the rebase. The direction
            // in this same packet is still not applied; it is applied only by later packets once
            // gating has ended.
            controller.acknowledgeMouseTargetRebase(payload.appliedRevision());
            return;
        }

        // Normal steering path for a player who already holds the lease and is not gated by a
        // rebase. The levelling angle and follow-nose flag go along with the raw, unnormalised
        // direction.
        controller.setTargetDirection(
                payload.directionX(),
                payload.directionY(),
                payload.directionZ(),
                leaseResult == MouseFlightControlAuthority.TargetLeaseResult.CLAIMED,
                payload.levelingAngleRadians(),
                payload.followNose());
    }

    private static void handleSetAltitudeGains(SetAltitudeHoldGainsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // Besides finiteness, the capture delay and the altitude step must be zero or more. A
            // delay of 0 is accepted, while -0.5 seconds or a step of -1 returns early.
            if (!Double.isFinite(payload.kp()) || !Double.isFinite(payload.kd())
                    || !Double.isFinite(payload.presetAltitude())
                    || !Double.isFinite(payload.holdCurrentCaptureDelaySeconds())
                    || payload.holdCurrentCaptureDelaySeconds() < 0.0D
                    || !Double.isFinite(payload.presetAltitudeStep())
                    || payload.presetAltitudeStep() < 0.0D) return;
            // Same 8-block range rule as the other block config handlers.
            if (player.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5,
                    payload.pos().getZ() + 0.5) > 64) return;
            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof AltitudeHoldBlockEntity be) {
                // Values are forwarded in setConfig's parameter order. The mode and hasSetAltitude
                // flag pass through unchecked.
                be.setConfig(payload.defaultEnabled(), payload.kp(), payload.kd(), payload.mode(),
                        payload.hasSetAltitude(), payload.presetAltitude(),
                        payload.holdCurrentCaptureDelaySeconds(), payload.presetAltitudeStep());
            }
        });
    }

    private static void handleSetHudProjectorConfig(SetHudProjectorConfigPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // Only the three doubles are checked. The body-forward index is converted by
            // fromControlIndex rather than rejected.
            if (!Double.isFinite(payload.projectionHeight())
                    || !Double.isFinite(payload.projectionDepth())
                    || !Double.isFinite(payload.hudScale())) return;
            if (player.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5,
                    payload.pos().getZ() + 0.5) > 64) return;
            // A HUD projector must still stand at the position. Otherwise, for example after the
            // block was broken, the request is ignored.
            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof HudProjectorBlockEntity be) {
                be.setConfig(payload.projectionHeight(), payload.projectionDepth(), payload.hudScale(),
                        BodyForwardFacing.fromControlIndex(payload.bodyForwardIndex()));
            }
        });
    }

    private static void handleSetAttitudeDisplayConfig(SetAttitudeDisplayConfigPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // Height, scale and ground-plane height must be finite. The two show flags are
            // booleans and need no check.
            if (!Double.isFinite(payload.displayHeight())
                    || !Double.isFinite(payload.displayScale())
                    || !Double.isFinite(payload.groundPlaneHeight())) return;
            if (player.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5,
                    payload.pos().getZ() + 0.5) > 64) return;
            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            // The attitude display receives both show flags as sent, even when they match its
            // current state.
            if (blockEntity instanceof AttitudeDisplayBlockEntity be) {
                be.setConfig(payload.displayHeight(), payload.displayScale(), payload.groundPlaneHeight(),
                        payload.showGroundPlane(), payload.showAxes());
            }
        });
    }

    private static void handleSetVelocityCouplerConfig(SetVelocityCouplerConfigPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // All twelve doubles, three proportional gains, three derivative gains and six signed
            // speed limits, must be finite, or the whole config is refused.
            if (!Double.isFinite(payload.kpX()) || !Double.isFinite(payload.kpY()) || !Double.isFinite(payload.kpZ())
                    || !Double.isFinite(payload.kdX()) || !Double.isFinite(payload.kdY()) || !Double.isFinite(payload.kdZ())
                    || !Double.isFinite(payload.maxVxPos()) || !Double.isFinite(payload.maxVxNeg())
                    || !Double.isFinite(payload.maxVyPos()) || !Double.isFinite(payload.maxVyNeg())
                    || !Double.isFinite(payload.maxVzPos()) || !Double.isFinite(payload.maxVzNeg())) return;
            if (player.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5,
                    payload.pos().getZ() + 0.5) > 64) return;
            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            // Limits for each axis are passed as positive then negative pairs for x, y and z,
            // matching the order they were checked in.
            if (blockEntity instanceof VelocityCouplerBlockEntity be) {
                be.setConfig(payload.defaultEnabled(),
                        payload.kpX(), payload.kpY(), payload.kpZ(),
                        payload.kdX(), payload.kdY(), payload.kdZ(),
                        payload.maxVxPos(), payload.maxVxNeg(), payload.maxVyPos(),
                        payload.maxVyNeg(), payload.maxVzPos(), payload.maxVzNeg());
            }
        });
    }

    private static void handleSetDistanceCouplerConfig(SetDistanceCouplerConfigPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // The gains and both range bounds must be finite. The invertedRange flag and the
            // distance mode id are not range-checked here.
            if (!Double.isFinite(payload.kp()) || !Double.isFinite(payload.kd())
                    || !Double.isFinite(payload.lowerDistance()) || !Double.isFinite(payload.upperDistance())) return;
            if (player.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5,
                    payload.pos().getZ() + 0.5) > 64) return;
            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof DistanceCouplerBlockEntity be) {
                // The raw distance mode id from the client is mapped by DistanceMode.byId before
                // it reaches the coupler.
                be.setConfig(payload.defaultEnabled(), payload.kp(), payload.kd(), payload.lowerDistance(),
                        payload.upperDistance(), payload.invertedRange(),
                        DistanceCouplerBlockEntity.DistanceMode.byId(payload.distanceMode()));
            }
        });
    }

    private static void handleSetAngularVelocityCouplerConfig(SetAngularVelocityCouplerConfigPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // The angular coupler uses the same twelve-value layout as the velocity coupler, with
            // angular rate limits in place of speed limits.
            if (!Double.isFinite(payload.kpX()) || !Double.isFinite(payload.kpY()) || !Double.isFinite(payload.kpZ())
                    || !Double.isFinite(payload.kdX()) || !Double.isFinite(payload.kdY()) || !Double.isFinite(payload.kdZ())
                    || !Double.isFinite(payload.maxWxPos()) || !Double.isFinite(payload.maxWxNeg())
                    || !Double.isFinite(payload.maxWyPos()) || !Double.isFinite(payload.maxWyNeg())
                    || !Double.isFinite(payload.maxWzPos()) || !Double.isFinite(payload.maxWzNeg())) return;
            if (player.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5,
                    payload.pos().getZ() + 0.5) > 64) return;
            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof AngularVelocityCouplerBlockEntity be) {
                // Arguments follow the same positive/negative pair order as the velocity coupler's
                // setConfig.
                be.setConfig(payload.defaultEnabled(), payload.kpX(), payload.kpY(), payload.kpZ(),
                        payload.kdX(), payload.kdY(), payload.kdZ(), payload.maxWxPos(), payload.maxWxNeg(),
                        payload.maxWyPos(), payload.maxWyNeg(), payload.maxWzPos(), payload.maxWzNeg());
            }
        });
    }

    private static void handleSetCreativeFlightControlComputerConfig(
            SetCreativeFlightControlComputerConfigPayload payload,
            IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            var openMenu = player.containerMenu;
            // The open creative menu must be for this position and still valid, and its server
            // block entity must be the same instance as the level's. If both are null the identity
            // test passes, but the instanceof check further down then returns.
            if (!(openMenu instanceof CreativeFlightControlComputerMenu menu)
                    || !menu.getBlockPos().equals(payload.pos())
                    || !menu.stillValid(player)
                    || menu.getServerBlockEntity() != player.level().getBlockEntity(payload.pos())) {
                return;
            }
            // Every double sent by the creative screen goes through finite. One NaN or infinite
            // value rejects the whole configuration, so no partial update is applied.
            if (!finite(
                    payload.attitudeKp(), payload.attitudeKd(),
                    payload.altitudeKp(), payload.altitudeKd(), payload.presetAltitude(),
                    payload.velocityKpX(), payload.velocityKpY(), payload.velocityKpZ(),
                    payload.velocityKdX(), payload.velocityKdY(), payload.velocityKdZ(),
                    payload.maxVxPos(), payload.maxVxNeg(), payload.maxVyPos(),
                    payload.maxVyNeg(), payload.maxVzPos(), payload.maxVzNeg(),
                    payload.angularKpX(), payload.angularKpY(), payload.angularKpZ(),
                    payload.angularKdX(), payload.angularKdY(), payload.angularKdZ(),
                    payload.maxWxPos(), payload.maxWxNeg(), payload.maxWyPos(),
                    payload.maxWyNeg(), payload.maxWzPos(), payload.maxWzNeg(),
                    payload.sonicBoomSpeedThreshold(), payload.sonicBoomVolumeMultiplier())) {
                return;
            }
            // The range rule is applied on top of the menu check, so an open menu alone does not
            // bypass the 8-block limit.
            if (player.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5,
                    payload.pos().getZ() + 0.5) > 64) return;
            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            // The block entity is re-read and type-checked, which also covers the null case passed
            // through by the identity check above.
            if (!(blockEntity instanceof CreativeFlightControlComputerBlockEntity be)) {
                return;
            }
            // All settings are applied inside one navigation commit write scope.
            try (NavigationControlCommitFence.Scope ignored =
                    NavigationControlCommitFence.writeScope()) {
                // Fixed-wing config and the computer's default-enabled flag are applied before the
                // bulk setConfig. All three run inside the same fence scope, which
                // try-with-resources closes even if one of them throws.
                be.setFixedWingConfig(payload.fixedWing());
                be.setComputerDefaultEnabled(payload.computerDefaultEnabled());
                be.setConfig(
                        payload.attitudeDefaultEnabled(), payload.attitudeMode(),
                        payload.bodyForwardFacing(), payload.attitudeKp(), payload.attitudeKd(),
                        payload.altitudeDefaultEnabled(), payload.altitudeMode(),
                        payload.altitudeHasSetAltitude(), payload.altitudeKp(),
                        payload.altitudeKd(), payload.presetAltitude(),
                        payload.velocityDefaultEnabled(),
                        payload.velocityKpX(), payload.velocityKpY(), payload.velocityKpZ(),
                        payload.velocityKdX(), payload.velocityKdY(), payload.velocityKdZ(),
                        payload.maxVxPos(), payload.maxVxNeg(), payload.maxVyPos(),
                        payload.maxVyNeg(), payload.maxVzPos(), payload.maxVzNeg(),
                        payload.angularDefaultEnabled(),
                        payload.angularKpX(), payload.angularKpY(), payload.angularKpZ(),
                        payload.angularKdX(), payload.angularKdY(), payload.angularKdZ(),
                        payload.maxWxPos(), payload.maxWxNeg(), payload.maxWyPos(),
                        payload.maxWyNeg(), payload.maxWzPos(), payload.maxWzNeg(),
                        payload.considerGravity(),
                        payload.sonicBoomEnabled(),
                        payload.sonicBoomSpeedThreshold(),
                        payload.sonicBoomVolumeMultiplier());
            }
        });
    }

    /**
     * Solver iterations come only from the regular flight control computer menu. The range test
     * lives in FccSolverIterations.valid, which runs before the menu lookup.
     */
    private static void handleSetFccSolverIterations(SetFccSolverIterationsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!FccSolverIterations.valid(payload.iterations())) return;
            var openMenu = player.containerMenu;
            if (!(openMenu instanceof FlightControlComputerMenu menu)
                    || !menu.getBlockPos().equals(payload.pos())
                    || !menu.stillValid(player)) {
                return;
            }
            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            // After the setter, setChanged marks the block entity dirty for saving and sendData
            // follows. Every regular-computer setter below uses the same pair.
            if (blockEntity instanceof FlightControlComputerBlockEntity cc) {
                cc.setSolverIterations(payload.iterations());
                cc.setChanged();
                cc.sendData();
            }
        });
    }

    /**
     * No value check is done here. Any priority id is handed to AllocationPriority.fromId, which
     * decides how unknown ids map.
     */
    private static void handleSetFccAllocationPriority(SetFccAllocationPriorityPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            var openMenu = player.containerMenu;
            if (!(openMenu instanceof FlightControlComputerMenu menu)
                    || !menu.getBlockPos().equals(payload.pos())
                    || !menu.stillValid(player)) {
                return;
            }
            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof FlightControlComputerBlockEntity cc) {
                // The converted priority replaces the current one, then the usual dirty-and-send
                // pair runs.
                cc.setAllocationPriority(AllocationPriority.fromId(payload.priority()));
                cc.setChanged();
                cc.sendData();
            }
        });
    }

    /**
     * Flight heights are validated by FixedWingFlightHeights.valid, and the takeoff flag picks
     * which of the two heights the metres value sets.
     */
    private static void handleSetFccFlightHeight(SetFccFlightHeightPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!FixedWingFlightHeights.valid(payload.meters())) return;
            var openMenu = player.containerMenu;
            if (!(openMenu instanceof FlightControlComputerMenu menu)
                    || !menu.getBlockPos().equals(payload.pos())
                    || !menu.stillValid(player)) {
                return;
            }
            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof FlightControlComputerBlockEntity cc) {
                cc.setFixedWingFlightHeight(payload.takeoff(), payload.meters());
                cc.setChanged();
                cc.sendData();
            }
        });
    }

    /**
     * The cruise height is checked by FixedWingCruise.validHeight before the menu is even looked
     * at.
     */
    private static void handleSetFccCruiseHeight(SetFccCruiseHeightPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!FixedWingCruise.validHeight(payload.height())) return;
            var openMenu = player.containerMenu;
            if (!(openMenu instanceof FlightControlComputerMenu menu)
                    || !menu.getBlockPos().equals(payload.pos())
                    || !menu.stillValid(player)) {
                return;
            }
            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof FlightControlComputerBlockEntity cc) {
                // Nothing to do when the height is unchanged.
                if (cc.getFixedWingCruiseHeight() == payload.height()) {
                    return;
                }
                // Only a real change reaches this point, so a repeated packet with the same height
                // causes no save, sync or menu refresh.
                cc.setFixedWingCruiseHeight(payload.height());
                cc.setChanged();
                cc.sendData();
                // Refresh the open menu's cruise state.
                menu.refreshFixedWingCruise();
            }
        });
    }

    /**
     * Only toggles a flag on the player's own open menu. Nothing is written to the block entity,
     * so the container id must match as well as the position.
     */
    private static void handleRequestFccFixedWingPage(RequestFccFixedWingPagePayload payload,
            IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            var openMenu = player.containerMenu;
            if (!(openMenu instanceof FlightControlComputerMenu menu)
                    || menu.containerId != payload.containerId()
                    || !menu.getBlockPos().equals(payload.pos())
                    || !menu.stillValid(player)) {
                return;
            }
            // The menu records whether the fixed-wing page is active.
            menu.setFixedWingPageActive(payload.active());
        });
    }

    /**
     * Axial demand is expressed in hundredths ("centi") and validated by
     * FixedWingAxialDemand.valid. The container id must match as well as the position.
     */
    private static void handleSetFccAxialDemand(SetFccAxialDemandPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!FixedWingAxialDemand.valid(payload.centi())) return;
            var openMenu = player.containerMenu;
            if (!(openMenu instanceof FlightControlComputerMenu menu)
                    || menu.containerId != payload.containerId()
                    || !menu.getBlockPos().equals(payload.pos())
                    || !menu.stillValid(player)) {
                return;
            }
            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof FlightControlComputerBlockEntity cc) {
                // The braking flag chooses which axial demand the value sets.
                cc.setFixedWingAxialDemand(payload.braking(), payload.centi());
                cc.setChanged();
                cc.sendData();
            }
        });
    }

    /**
     * The approach distance is validated by FixedWingApproachDistance.valid, then stored through
     * the stabilization-distance setter.
     */
    private static void handleSetFccApproachDistance(SetFccApproachDistancePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!FixedWingApproachDistance.valid(payload.meters())) return;
            var openMenu = player.containerMenu;
            if (!(openMenu instanceof FlightControlComputerMenu menu)
                    || !menu.getBlockPos().equals(payload.pos())
                    || !menu.stillValid(player)) {
                return;
            }
            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof FlightControlComputerBlockEntity cc) {
                cc.setFixedWingStabilizationDistance(payload.meters());
                cc.setChanged();
                cc.sendData();
            }
        });
    }

    /**
     * The only FCC fixed-wing handler that serves both the regular and the creative computer
     * menus.
     */
    private static void handleSetFccLandingPitch(SetFccLandingPitchPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!FixedWingLandingPitch.valid(payload.degrees())) return;
            var openMenu = player.containerMenu;
            // The regular menu is tried first. If it matches but the block entity is not a regular
            // computer, control falls through to the creative check instead of returning.
            if (openMenu instanceof FlightControlComputerMenu menu
                    && menu.getBlockPos().equals(payload.pos())
                    && menu.stillValid(player)) {
                BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
                if (blockEntity instanceof FlightControlComputerBlockEntity cc) {
                    cc.setFixedWingLandingPitchDegrees(payload.degrees());
                    cc.setChanged();
                    cc.sendData();
                    // Returning here keeps the creative branch from running after a successful
                    // regular update.
                    return;
                }
            }
            // The open menu is read again for the creative branch. The creative block entity gets
            // only the setter call, with no setChanged or sendData in this method.
            openMenu = player.containerMenu;
            if (openMenu instanceof CreativeFlightControlComputerMenu menu
                    && menu.getBlockPos().equals(payload.pos())
                    && menu.stillValid(player)) {
                BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
                if (blockEntity instanceof CreativeFlightControlComputerBlockEntity cc) {
                    cc.setFixedWingLandingPitchDegrees(payload.degrees());
                }
            }
        });
    }

    /**
     * The glide angle is validated by FixedWingGlideAngle.valid, then handled exactly like the
     * other regular-computer fixed-wing setters.
     */
    private static void handleSetFccGlideAngle(SetFccGlideAnglePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!FixedWingGlideAngle.valid(payload.degrees())) return;
            var openMenu = player.containerMenu;
            if (!(openMenu instanceof FlightControlComputerMenu menu)
                    || !menu.getBlockPos().equals(payload.pos())
                    || !menu.stillValid(player)) {
                return;
            }
            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof FlightControlComputerBlockEntity cc) {
                cc.setFixedWingGlideDegrees(payload.degrees());
                cc.setChanged();
                cc.sendData();
            }
        });
    }

    /**
     * Climb angle uses an inline bound instead of a validator class. Both limits are inclusive, so
     * 0 and 60 pass while -1 and 61 are refused.
     */
    private static void handleSetFccClimbAngle(SetFccClimbAnglePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // Accept only climb angles from 0 to 60 degrees.
            if (payload.degrees() < 0 || payload.degrees() > 60) return;
            var openMenu = player.containerMenu;
            if (!(openMenu instanceof FlightControlComputerMenu menu)
                    || !menu.getBlockPos().equals(payload.pos())
                    || !menu.stillValid(player)) {
                return;
            }
            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof FlightControlComputerBlockEntity cc) {
                cc.setFixedWingClimbDegrees(payload.degrees());
                cc.setChanged();
                cc.sendData();
            }
        });
    }

    /**
     * The airframe mode id is not range-checked here. FccAirframeMode.fromId turns it into a mode.
     */
    private static void handleSetFccAirframeMode(SetFccAirframeModePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            var openMenu = player.containerMenu;
            if (!(openMenu instanceof FlightControlComputerMenu menu)
                    || !menu.getBlockPos().equals(payload.pos())
                    || !menu.stillValid(player)) {
                return; // The screen is closed or belongs to another block.
            }
            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            if (blockEntity instanceof FlightControlComputerBlockEntity cc) {
                // After storing the mode and syncing, the open menu's fixed-wing page is
                // refreshed, because a mode change can alter what that page shows.
                cc.setAirframeMode(FccAirframeMode.fromId(payload.mode()));
                cc.setChanged();
                cc.sendData();
                // Update the fixed-wing page for the new airframe mode.
                menu.refreshFixedWingPage();
            }
        });
    }

    /**
     * Mode changes are not tied to an open menu. Only the 8-block range and the two sonic-boom
     * doubles are checked.
     */
    private static void handleSetFlightComputerMode(SetFlightComputerModePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!finite(payload.sonicBoomSpeedThreshold(), payload.sonicBoomVolumeMultiplier())) {
                return;
            }
            if (player.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5,
                    payload.pos().getZ() + 0.5) > 64) return;
            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            if (!(blockEntity instanceof FlightControlComputerBlockEntity cc)) {
                return;
            }
            cc.setMode(payload.mode());
            // The debug target index is clamped into DEBUG_UNIT_TARGETS. With 4 targets, 7 becomes
            // min(3, 7) = 3 and -2 becomes max(0, -2) = 0. If the array were empty, the result
            // would still be 0.
            cc.debugTargetIndex = Math.max(0, Math.min(
                    FlightControlComputerBlockEntity.DEBUG_UNIT_TARGETS.length - 1,
                    payload.debugTargetIndex()));
            // These three flags are written straight to public fields with no setter, so their
            // values take effect only through the setChanged and sendData calls at the end.
            cc.debugApplyForces = payload.applyForces();
            cc.workDryRun = payload.workDryRun();
            cc.considerGravity = payload.considerGravity();
            // Working is set before the test request below, so that check reads the state the
            // client just sent.
            cc.setWorking(payload.working());
            cc.setSonicBoomSettings(payload.sonicBoomEnabled(),
                    payload.sonicBoomSpeedThreshold(),
                    payload.sonicBoomVolumeMultiplier());
            // A run-all-tests request is honoured only when the computer is working after this
            // update. Otherwise the request is ignored.
            if (payload.runAllTests() && cc.working) {
                // Request a fresh run of all tests.
                cc.allTestsRan = false;
                cc.runAllTestsRequested = true;
            }
            cc.setChanged();
            cc.sendData();
        });
    }

    /**
     * Any block entity implementing IFCCThruster can receive this, not just one block type.
     */
    private static void handleSetGyroscopicPropellerConfig(
            SetGyroscopicPropellerConfigPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5,
                    payload.pos().getZ() + 0.5) > 64) return;
            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos());
            // Reverse permission is changed only on thrusters that support the setting and are
            // currently linked to a flight control computer. Others silently ignore it.
            if (blockEntity instanceof IFCCThruster thruster
                    && thruster.supportsFCCReverseConfig()
                    && thruster.isFCCLinked()) {
                thruster.setFCCReverseAllowed(payload.allowReverse());
            }
        });
    }

    /**
     * Opens the AFN configuration screen on top of either computer kind. Nothing happens when the
     * AFN integration is not installed.
     */
    private static void handleRequestOpenFccAfnConfig(RequestOpenFccAfnConfigPayload payload,
            IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                    || !PlatformHooks.isAfnInstalled()) {
                return;
            }
            // The request may come from an open creative computer menu or from
            // a regular flight control computer menu.
            FccAfnHost computer;
            // The creative path requires the container id to match, the menu to be valid, and its
            // server block entity to be the live instance at the menu's position.
            if (player.containerMenu instanceof CreativeFlightControlComputerMenu creative
                    && creative.containerId == payload.containerId()
                    && creative.stillValid(player)
                    && creative.getServerBlockEntity() != null
                    && player.level().getBlockEntity(creative.getBlockPos())
                            == creative.getServerBlockEntity()) {
                computer = creative.getServerBlockEntity();
            } else {
                // Otherwise the regular computer menu is resolved through the shared helper, which
                // may close a stale menu. A null result ends the request.
                var menu = activeFlightControlComputerMenu(player, payload.containerId());
                if (menu == null) return;
                computer = menu.getServerBlockEntity();
            }

            // Open the AFN configuration menu for the same computer.
            player.openMenu(new SimpleMenuProvider(
                    (id, inventory, ignored) ->
                            new FlightControlComputerAfnMenu(id, inventory, computer),
                    Component.translatable(
                            "gui.create_flight_control.flight_control_computer.afn.title")));
        });
    }

    /**
     * Switches from the AFN screen back to the computer's main screen.
     */
    private static void handleRequestOpenFccMainMenu(RequestOpenFccMainMenuPayload payload,
            IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // Only a matching, still live AFN menu can switch back.
            var menu = activeFlightControlComputerAfnMenu(player, payload.containerId());
            if (menu == null) {
                return;
            }
            // The host is passed directly to openMenu, so it must act as its own menu provider.
            FccAfnHost computer = menu.getServerBlockEntity();
            // The computer itself provides the main menu.
            player.openMenu(computer);
        });
    }

    /**
     * The AFN enabled, pose and infinite-range handlers all go through
     * activeFlightControlComputerAfnMenu.
     */
    private static void handleSetFccAfnEnabled(SetFccAfnEnabledPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            var menu = activeFlightControlComputerAfnMenu(player, payload.containerId());
            if (menu == null) {
                return;
            }
            // The client's expected config revision travels with the new value, and the host
            // decides what to do with it. broadcastChanges then pushes any menu data change to the
            // client.
            menu.getServerBlockEntity().applyAfnBroadcastEnabled(payload.expectedConfigRevision(), payload.enabled());
            menu.broadcastChanges();
        });
    }

    /**
     * Same shape as the enabled handler, carrying a pose instead of a flag.
     */
    private static void handleSetFccAfnPose(SetFccAfnPosePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            var menu = activeFlightControlComputerAfnMenu(player, payload.containerId());
            if (menu == null) {
                return;
            }
            menu.getServerBlockEntity().applyAfnBroadcastPose(payload.expectedConfigRevision(), payload.pose());
            menu.broadcastChanges();
        });
    }

    /**
     * Unlike the other two AFN setters, this one also hands the player to the host along with the
     * revision and flag.
     */
    private static void handleSetFccAfnInfiniteRange(SetFccAfnInfiniteRangePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            var menu = activeFlightControlComputerAfnMenu(player, payload.containerId());
            if (menu == null) {
                return;
            }
            menu.getServerBlockEntity().applyAfnBroadcastInfiniteRange(
                    payload.expectedConfigRevision(), payload.infiniteRange(), player);
            menu.broadcastChanges();
        });
    }

    /**
     * Returns the open control-computer menu with the given id if its block
     * entity is still live in the player's level; otherwise closes the menu
     * and returns null.
     */
    private static FlightControlComputerMenu activeFlightControlComputerMenu(
            ServerPlayer player, int containerId) {
        // A different menu type or container id simply yields null and leaves the menu open. Only
        // a matching but stale menu is closed.
        if (player.containerMenu instanceof FlightControlComputerMenu menu
                && menu.containerId == containerId) {
            if (!menu.stillValid(player)) {
                player.closeContainer();
                return null;
            }
            var computer = menu.getServerBlockEntity();
            // The menu is stale when its computer is missing, removed, in another level, or no
            // longer the block entity at its own position, for example after the block was
            // replaced.
            if (computer == null || computer.isRemoved() || computer.getLevel() != player.level()
                    || player.level().getBlockEntity(computer.getBlockPos()) != computer) {
                player.closeContainer();
                return null;
            }
            return menu;
        }
        return null;
    }

    /**
     * AFN counterpart of activeFlightControlComputerMenu, with the same close-on-stale rules
     * applied to the FccAfnHost behind the menu.
     */
    private static FlightControlComputerAfnMenu activeFlightControlComputerAfnMenu(
            ServerPlayer player, int containerId) {
        if (player.containerMenu instanceof FlightControlComputerAfnMenu menu
                && menu.containerId == containerId) {
            if (!menu.stillValid(player)) {
                player.closeContainer();
                return null;
            }
            FccAfnHost computer = menu.getServerBlockEntity();
            if (computer == null || computer.isRemoved() || computer.getLevel() != player.level()
                    || player.level().getBlockEntity(computer.getBlockPos()) != computer) {
                // The host is gone or replaced; close the stale menu.
                player.closeContainer();
                return null;
            }
            return menu;
        }
        return null;
    }

    /**
     * Answers a snapshot request with status READY, reason "ready", and the terminal's current
     * editor snapshot.
     */
    private static void handleRequestNavigationTerminalSnapshot(
            RequestNavigationTerminalSnapshotPayload payload,
            IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            var menu = activeNavigationTerminalMenu(player, payload.containerId());
            // The extra null test is redundant after the helper's own checks but harmless. A null
            // menu ends the request without a reply.
            if (menu == null
                    || menu.getServerBlockEntity() == null) {
                return;
            }
            sendNavigationTerminalSnapshot(
                    player,
                    menu,
                    SyncNavigationTerminalSnapshotPayload.Status.READY,
                    "ready",
                    menu.getServerBlockEntity().getEditorSnapshot());
        });
    }

    /**
     * Applies one terminal setting chosen by the operation field and always replies with a
     * snapshot carrying the outcome.
     */
    private static void handleSetNavigationTerminalConfig(
            SetNavigationTerminalConfigPayload payload,
            IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            var menu = activeNavigationTerminalMenu(player, payload.containerId());
            if (menu == null) {
                return;
            }
            var terminal = menu.getServerBlockEntity();
            if (terminal == null) {
                return;
            }

            // The switch expression covers all three operations, so each setter's result feeds the
            // same reply path. Both AFN operations also receive the player.
            var result = switch (payload.operation()) {
                case DEFAULT_ENABLED -> terminal.setDefaultEnabled(
                        payload.expectedConfigRevision(), payload.enabled());
                case AFN_INFINITE_RANGE -> terminal.setAfnInfiniteRange(
                        payload.expectedConfigRevision(),
                        payload.channelId(),
                        payload.enabled(),
                        player);
                case AFN_AUTO_INFINITE_RANGE -> terminal.setAfnAutoInfiniteRange(
                        payload.expectedConfigRevision(),
                        payload.enabled(),
                        player);
            };
            // Each result status maps one to one onto a payload status. The reason string and
            // snapshot from the result are forwarded unchanged.
            var status = switch (result.status()) {
                case APPLIED -> SyncNavigationTerminalSnapshotPayload.Status.APPLIED;
                case STALE -> SyncNavigationTerminalSnapshotPayload.Status.STALE;
                case REJECTED -> SyncNavigationTerminalSnapshotPayload.Status.REJECTED;
                case NOT_READY -> SyncNavigationTerminalSnapshotPayload.Status.NOT_READY;
            };
            sendNavigationTerminalSnapshot(player, menu, status, result.reason(), result.snapshot());
        });
    }

    /**
     * Applies a path display toggle from the player's open, still live
     * navigation terminal menu.
     */
    static void handleNavigationPathDisplayRequest(
            ServerPlayer player, SetNavigationPathDisplayPayload payload) {
        // Dead players and spectators cannot toggle the path display.
        if (player.isSpectator() || !player.isAlive()) {
            return;
        }
        // Shares the terminal lookup with the other terminal handlers, so a stale menu is closed
        // rather than edited.
        var menu = activeNavigationTerminalMenu(player, payload.containerId());
        if (menu == null) {
            return;
        }
        // broadcastChanges afterwards sends any changed menu data to the client. No snapshot
        // payload is sent for this toggle.
        menu.getServerBlockEntity().setPathDisplayEnabled(payload.enabled());
        menu.broadcastChanges();
    }

    /**
     * Terminal variant of the active-menu helpers. It returns null without side effects on a type
     * or id mismatch and closes the menu when it is stale.
     */
    private static NavigationTerminalMenu activeNavigationTerminalMenu(ServerPlayer player, int containerId) {
        if (player.containerMenu instanceof NavigationTerminalMenu menu
                && menu.containerId == containerId) {
            if (!menu.stillValid(player)) {
                player.closeContainer();
                return null;
            }
            var terminal = menu.getServerBlockEntity();
            if (terminal == null
                    || terminal.isRemoved()
                    || terminal.getLevel() != player.level()
                    || player.level().getBlockEntity(terminal.getBlockPos()) != terminal) {
                player.closeContainer();
                return null;
            }
            return menu;
        }
        return null;
    }

    private static void sendNavigationTerminalSnapshot(
            ServerPlayer player,
            NavigationTerminalMenu menu,
            SyncNavigationTerminalSnapshotPayload.Status status,
            String reason,
            NavigationTerminalBlockEntity.EditorSnapshot snapshot) {
        // AFN channel records are copied field by field into the payload's own record type,
        // keeping the wire format independent of the block entity's snapshot type.
        var channels = snapshot.afnChannels().stream()
                .map(channel -> new SyncNavigationTerminalSnapshotPayload.AfnChannel(
                        channel.id(),
                        channel.name(),
                        channel.valueKind(),
                        channel.referenced(),
                        channel.infiniteRange(),
                        channel.authenticationReady()))
                .toList();
        // The menu's container id tags the snapshot so the client can ignore it once that menu has
        // closed. The remaining values come from the snapshot in payload constructor order.
        PacketDistributor.sendToPlayer(player, new SyncNavigationTerminalSnapshotPayload(
                menu.containerId,
                status,
                reason,
                snapshot.configRevision(),
                snapshot.defaultEnabled(),
                snapshot.effectiveEnabled(),
                snapshot.autoAfnInfiniteRange(),
                snapshot.profileStatus(),
                snapshot.taskPhase(),
                snapshot.blockReason(),
                snapshot.taskDetail(),
                snapshot.afnInstalled(),
                snapshot.afnOperational(),
                snapshot.remoteStatus(),
                snapshot.remoteDetail(),
                channels,
                snapshot.attitudeStatus()));
    }

    /**
     * Builder snapshot requests answer with INVALID when the stored configuration state is
     * invalid, and READY in every other state.
     */
    private static void handleRequestNavigationProfileBuilderSnapshot(
            RequestNavigationProfileBuilderSnapshotPayload payload,
            IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            var menu = activeNavigationProfileBuilderMenu(player, payload.containerId());
            if (menu == null) {
                return;
            }
            var builder = menu.getServerBlockEntity();
            if (builder == null) {
                return;
            }
            var snapshot = builder.getEditorSnapshot();
            var status = snapshot.state() == NavigationProfileBuilderBlockEntity.ConfigurationState.INVALID
                    ? SyncNavigationProfileBuilderSnapshotPayload.Status.INVALID
                    : SyncNavigationProfileBuilderSnapshotPayload.Status.READY;
            sendNavigationProfileBuilderSnapshot(player, menu, status, snapshot);
        });
    }

    /**
     * Applies a full editor draft only when the expected config revision still holds. The builder
     * decides APPLIED, STALE, INVALID or NOT_READY.
     */
    private static void handleSetNavigationProfileBuilderConfig(
            SetNavigationProfileBuilderConfigPayload payload,
            IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            var menu = activeNavigationProfileBuilderMenu(player, payload.containerId());
            if (menu == null) {
                return;
            }
            var builder = menu.getServerBlockEntity();
            if (builder == null) {
                return;
            }
            var result = builder.applyEditorDraft(
                    payload.expectedConfigRevision(),
                    payload.draft());
            var status = switch (result.status()) {
                case APPLIED -> SyncNavigationProfileBuilderSnapshotPayload.Status.APPLIED;
                case STALE -> SyncNavigationProfileBuilderSnapshotPayload.Status.STALE;
                case INVALID -> SyncNavigationProfileBuilderSnapshotPayload.Status.INVALID;
                case NOT_READY -> SyncNavigationProfileBuilderSnapshotPayload.Status.NOT_READY;
            };
            // The snapshot is sent before any close, so the client learns the outcome even when
            // its screen is about to close.
            sendNavigationProfileBuilderSnapshot(player, menu, status, result.snapshot());
            if (status == SyncNavigationProfileBuilderSnapshotPayload.Status.APPLIED) {
                // Close the editor once the draft has been applied.
                player.closeContainer();
            }
        });
    }

    /**
     * Saves, replaces or deletes one AFN channel in the builder, guarded by both a config and a
     * probe revision.
     */
    private static void handleCaptureNavigationProfileBuilderAfnChannel(
            CaptureNavigationProfileBuilderAfnChannelPayload payload,
            IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            var menu = activeNavigationProfileBuilderMenu(player, payload.containerId());
            if (menu == null) {
                return;
            }
            var builder = menu.getServerBlockEntity();
            if (builder == null) {
                return;
            }
            var result = builder.saveAfnChannel(
                    payload.expectedConfigRevision(),
                    payload.expectedProbeRevision(),
                    payload.replaceIndex(),
                    payload.channelName(),
                    payload.delete());
            // The reply reads the config revision again after the save, so a successful save
            // reports the revision it produced.
            PacketDistributor.sendToPlayer(player,
                    new SyncNavigationProfileBuilderAfnChannelPayload(
                            menu.containerId,
                            builder.getEditorSnapshot().configRevision(),
                            payload.replaceIndex(),
                            result.captured(),
                            result.channel(),
                            result.reason()));
            if ("stale_config".equals(result.reason())) {
                // Resend the current snapshot so the open editor rebinds to
                // the current configuration.
                sendNavigationProfileBuilderSnapshot(
                        player,
                        menu,
                        SyncNavigationProfileBuilderSnapshotPayload.Status.STALE,
                        builder.getEditorSnapshot());
            }
        });
    }

    /**
     * Profile builder variant of the active-menu helpers. Unlike the computer and terminal
     * helpers, it does not compare the block entity's level with the player's.
     */
    private static NavigationProfileBuilderMenu activeNavigationProfileBuilderMenu(
            ServerPlayer player,
            int containerId) {
        if (player.containerMenu instanceof NavigationProfileBuilderMenu menu
                && menu.containerId == containerId) {
            if (!menu.stillValid(player)) {
                player.closeContainer();
                return null;
            }
            var builder = menu.getServerBlockEntity();
            if (builder == null
                    || builder.isRemoved()
                    || player.level().getBlockEntity(builder.getBlockPos()) != builder) {
                player.closeContainer();
                return null;
            }
            return menu;
        }
        return null;
    }

    /**
     * The builder snapshot carries the container id, status, config revision, draft and source
     * map. Callers choose the status.
     */
    private static void sendNavigationProfileBuilderSnapshot(
            ServerPlayer player,
            NavigationProfileBuilderMenu menu,
            SyncNavigationProfileBuilderSnapshotPayload.Status status,
            NavigationProfileBuilderBlockEntity.EditorSnapshot snapshot) {
        PacketDistributor.sendToPlayer(player, new SyncNavigationProfileBuilderSnapshotPayload(
                menu.containerId,
                status,
                snapshot.configRevision(),
                snapshot.draft(),
                snapshot.fcMapSource()));
    }

    // ── Redstone Proxy editor synchronization ─────────────────────────────
    // Resolve by open menu identity first, then revalidate the live block
    // entity.
    private static void handleRequestRedstoneProxyEditorSnapshot(
            RequestRedstoneProxyEditorSnapshotPayload payload,
            IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            var menu = activeRedstoneProxyMenu(player, payload.containerId());
            if (menu == null) {
                return;
            }
            // activeRedstoneProxyMenu only returns menus with a live proxy, so this value is not
            // null.
            var proxy = menu.getServerBlockEntity();
            // While restoring linked targets is deferred, the editor is told NOT_READY, which also
            // makes sendRedstoneProxySnapshot leave out the link table.
            sendRedstoneProxySnapshot(player, menu, proxy.isBlueprintLinkedTargetRestoreDeferred()
                    ? SyncRedstoneProxyEditorSnapshotPayload.Status.NOT_READY
                    : SyncRedstoneProxyEditorSnapshotPayload.Status.READY);
        });
    }

    // Link topology mutates immediately, but is still guarded by editor
    // identity so a stale open menu cannot erase another block's link. It is
    // also limited to the proxy's entity-scoped link table.
    private static void handleRemoveRedstoneProxyLink(
            RemoveRedstoneProxyLinkPayload payload,
            IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            var menu = activeRedstoneProxyMenu(player, payload.containerId());
            if (menu == null) {
                return;
            }
            var proxy = menu.getServerBlockEntity();
            // Each mutation is checked in a fixed order: deferred restore gives NOT_READY, too
            // many links gives LINK_LIMIT_EXCEEDED, and a mismatched proxy id or revision gives
            // STALE. Only then is the link touched.
            if (proxy.isBlueprintLinkedTargetRestoreDeferred()) {
                sendRedstoneProxySnapshot(player, menu,
                    SyncRedstoneProxyEditorSnapshotPayload.Status.NOT_READY);
                return;
            }
            if (!hasEditorCompatibleLinkCount(proxy)) {
                sendRedstoneProxySnapshot(player, menu,
                    SyncRedstoneProxyEditorSnapshotPayload.Status.LINK_LIMIT_EXCEEDED);
                return;
            }
            if (!matchesRedstoneProxyEditorSession(proxy, payload.proxyId(),
                    payload.expectedRevision())) {
                sendRedstoneProxySnapshot(player, menu,
                    SyncRedstoneProxyEditorSnapshotPayload.Status.STALE);
                return;
            }
            // The offset must already be in the proxy's link list, and unlinkBlock must report
            // success at the proxy position plus that offset. Either failure is reported as
            // INVALID.
            if (proxy.getLinkedOffsets().contains(payload.targetOffset())
                    && proxy.unlinkBlock(proxy.getBlockPos()
                        .offset(payload.targetOffset()))) {
                sendRedstoneProxySnapshot(player, menu,
                    SyncRedstoneProxyEditorSnapshotPayload.Status.UPDATED);
            } else {
                sendRedstoneProxySnapshot(player, menu,
                    SyncRedstoneProxyEditorSnapshotPayload.Status.INVALID);
            }
        });
    }

    // Local and wireless channels are applied together.
    private static void handleSetRedstoneProxyMappings(
            SetRedstoneProxyMappingsPayload payload,
            IPayloadContext context) {
        // Replaces face mappings, channel inputs and controller bindings together after the same
        // three gate checks as link removal.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            var menu = activeRedstoneProxyMenu(player, payload.containerId());
            if (menu == null) {
                return;
            }
            var proxy = menu.getServerBlockEntity();
            if (proxy.isBlueprintLinkedTargetRestoreDeferred()) {
                sendRedstoneProxySnapshot(player, menu,
                    SyncRedstoneProxyEditorSnapshotPayload.Status.NOT_READY);
                return;
            }
            if (!hasEditorCompatibleLinkCount(proxy)) {
                sendRedstoneProxySnapshot(player, menu,
                    SyncRedstoneProxyEditorSnapshotPayload.Status.LINK_LIMIT_EXCEEDED);
                return;
            }
            if (!matchesRedstoneProxyEditorSession(proxy, payload.proxyId(),
                    payload.expectedRevision())) {
                sendRedstoneProxySnapshot(player, menu,
                    SyncRedstoneProxyEditorSnapshotPayload.Status.STALE);
                return;
            }
            FaceAssignment[] assignments = payload.assignments();
            // Face mappings and channel assignments must all point at linked targets with a known
            // action. The channel count must equal the menu's, and the bindings must pass
            // canReplace.
            if (areValidRedstoneProxyMappings(proxy, assignments)
                    && areValidRedstoneProxyChannels(proxy, payload.channelAssignments())
                    && payload.channelAssignments().size() == menu.channelCount()
                    && proxy.controllerBindings().canReplace(payload.controllerBindings())) {
                // The server-held frequency draft must belong to the same proxy id and revision
                // the client edited, or the mappings could pair with frequencies from another
                // session.
                if (!menu.frequencyDraftMatches(payload.proxyId(),
                        payload.expectedRevision())) {
                    sendRedstoneProxySnapshot(player, menu,
                        SyncRedstoneProxyEditorSnapshotPayload.Status.STALE);
                    return;
                }
                List<WirelessRedstoneFrequency> frequencies =
                    menu.frequencyDraft();
                // The channel assignment at each index is paired with the draft frequency at the
                // same index. For example, channel 2 takes frequencies.get(2).
                List<ProxyChannelInput> channels = new ArrayList<>();
                for (int index = 0; index < payload.channelAssignments().size(); index++) {
                    channels.add(new ProxyChannelInput(
                        payload.channelAssignments().get(index),
                        frequencies.get(index)));
                }
                proxy.setInputConfiguration(
                    assignments,
                    channels,
                    payload.controllerBindings());
                // After applying, the player receives APPLIED and the editor is closed. The
                // snapshot is sent first so it reaches the client before the close.
                sendRedstoneProxySnapshot(player, menu,
                    SyncRedstoneProxyEditorSnapshotPayload.Status.APPLIED);
                player.closeContainer();
            } else {
                sendRedstoneProxySnapshot(player, menu,
                    SyncRedstoneProxyEditorSnapshotPayload.Status.INVALID);
            }
        });
    }

    /**
     * Redstone proxy variant of the active-menu helpers, with the same checks as the profile
     * builder one and likewise no level comparison.
     */
    private static FlightControlRedstoneProxyMenu activeRedstoneProxyMenu(
            ServerPlayer player,
            int containerId) {
        if (player.containerMenu instanceof FlightControlRedstoneProxyMenu menu
                && menu.containerId == containerId) {
            if (!menu.stillValid(player)) {
                player.closeContainer();
                return null;
            }
            var proxy = menu.getServerBlockEntity();
            if (proxy == null
                    || proxy.isRemoved()
                    || player.level().getBlockEntity(proxy.getBlockPos()) != proxy) {
                player.closeContainer();
                return null;
            }
            return menu;
        }
        return null;
    }

    /**
     * The session matches only when RedstoneProxyEditorSessionGuard compares the proxy's live id
     * and revision with the client's and answers MATCH. Any other result counts as stale.
     */
    private static boolean matchesRedstoneProxyEditorSession(
            FlightControlRedstoneProxyBlockEntity proxy,
            UUID proxyId,
            long expectedRevision) {
        return RedstoneProxyEditorSessionGuard.validate(
            proxy.getProxyId(),
            proxy.getConfigurationRevision(),
            proxyId,
            expectedRevision) == RedstoneProxyEditorSessionGuard.Result.MATCH;
    }

    /**
     * RedstoneProxyConstraints decides how many linked offsets a snapshot can carry. Both the
     * mutation handlers and the snapshot builder use this test.
     */
    private static boolean hasEditorCompatibleLinkCount(
            FlightControlRedstoneProxyBlockEntity proxy) {
        return RedstoneProxyConstraints.isSnapshotLinkCountSupported(
            proxy.getLinkedOffsets().size());
    }

    /**
     * Face mappings need exactly one entry per ProxyFace, in ordinal order, and a null array
     * fails. Each entry is then checked by the channel validator.
     */
    private static boolean areValidRedstoneProxyMappings(
            FlightControlRedstoneProxyBlockEntity proxy,
            FaceAssignment[] assignments) {
        return assignments != null
            && assignments.length == ProxyFace.values().length
            && areValidRedstoneProxyChannels(proxy, Arrays.asList(assignments));
    }

    /**
     * Returns false on the first assignment that is not valid. An empty list, or one with only
     * null or unassigned entries, is valid.
     */
    private static boolean areValidRedstoneProxyChannels(
            FlightControlRedstoneProxyBlockEntity proxy,
            List<FaceAssignment> assignments) {
        for (FaceAssignment assignment : assignments) {
            // Null and unassigned entries stand for an unused face or channel and need no target.
            if (assignment == null || !assignment.hasAssignment()) {
                continue;
            }
            // The target offset must be in the proxy's current link list, so a mapping cannot
            // reach a block the proxy is not linked to.
            if (!proxy.getLinkedOffsets()
                    .contains(assignment.targetOffset())) {
                return false;
            }
            // The first controllable in that linked entry must expose an action with the requested
            // id. A missing target or an unknown id makes the mapping invalid.
            RedstoneControllable target =
                proxy.firstControllableInLinkedEntry(
                    assignment.targetOffset());
            RedstoneAction action =
                target == null
                    ? null
                    : findRedstoneAction(target, assignment.actionId());
            if (action == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds and sends the editor snapshot. The proxy's block position, id, revision, face
     * assignments and controller types are always sent, while the link table, channel assignments
     * and bindings are sent only when links are included.
     */
    private static void sendRedstoneProxySnapshot(
            ServerPlayer player,
            FlightControlRedstoneProxyMenu menu,
            SyncRedstoneProxyEditorSnapshotPayload.Status status) {
        var proxy = menu.getServerBlockEntity();
        // Without a proxy there is nothing to describe, so no reply is sent.
        if (proxy == null) {
            return;
        }
        List<BlockPos> offsets = proxy.getLinkedOffsets();
        SyncRedstoneProxyEditorSnapshotPayload.Status effectiveStatus = status;
        // A NOT_READY reply never includes linked entries, channels or bindings.
        boolean includeLinkedEntries =
            status != SyncRedstoneProxyEditorSnapshotPayload.Status.NOT_READY;
        if (includeLinkedEntries && !hasEditorCompatibleLinkCount(proxy)) {
            // Too many links for the editor: report the limit and send no
            // partial link table.
            effectiveStatus =
                SyncRedstoneProxyEditorSnapshotPayload.Status.LINK_LIMIT_EXCEEDED;
            includeLinkedEntries = false;
        }

        // Description ids are matched to offsets by index. When the description list is shorter,
        // the remaining entries get an empty description.
        List<String> descriptionIds = proxy.getLinkedDescIds();
        List<SyncRedstoneProxyEditorSnapshotPayload.LinkedEntry> linkedEntries = includeLinkedEntries
            ? new ArrayList<>(offsets.size())
            : List.of();
        if (includeLinkedEntries) {
            for (int index = 0; index < offsets.size(); index++) {
                linkedEntries.add(new SyncRedstoneProxyEditorSnapshotPayload.LinkedEntry(
                    offsets.get(index),
                    index < descriptionIds.size() ? descriptionIds.get(index) : "",
                    proxy.isSwivelMountEntry(index)));
            }
        }

        // Assignments are built in ProxyFace ordinal order, the same layout
        // areValidRedstoneProxyMappings expects on the way back.
        FaceAssignment[] assignments =
            new FaceAssignment[ProxyFace.values().length];
        for (ProxyFace face : ProxyFace.values()) {
            assignments[face.ordinal()] = proxy.getFaceAssignment(face);
        }

        // Prepare the menu's frequency draft before sending the snapshot.
        menu.prepareFrequencySnapshot(includeLinkedEntries,
            effectiveStatus == SyncRedstoneProxyEditorSnapshotPayload.Status.UPDATED);
        PacketDistributor.sendToPlayer(player, new SyncRedstoneProxyEditorSnapshotPayload(
            menu.containerId,
            effectiveStatus,
            proxy.getBlockPos(),
            proxy.getProxyId(),
            proxy.getConfigurationRevision(),
            linkedEntries,
            assignments,
            includeLinkedEntries
                ? proxy.getChannelInputs().stream()
                    .map(ProxyChannelInput::assignment)
                    .toList()
                : List.of(),
            includeLinkedEntries
                ? proxy.controllerBindings().bindings()
                : List.of(),
                ProxyControllerBindings.availableTypes(),
                proxy.controllerBindings().connectedTypes()));
    }

    /**
     * Linear scan that returns the first action with a matching id, or null when none matches.
     */
    private static RedstoneAction findRedstoneAction(
            RedstoneControllable target,
            String actionId) {
        for (RedstoneAction action : target.getRedstoneActions()) {
            if (action.id().equals(actionId)) {
                return action;
            }
        }
        return null;
    }

    /**
     * Applies a selection-group action to the tool gun held in either hand.
     */
    private static void handleToolGunSelectionAction(
            ToolGunSelectionActionPayload payload,
            IPayloadContext context) {
        // The action applies to the tool gun in either hand, and the main hand is checked first.
        context.enqueueWork(() -> {
            var player = context.player();
            var stack = findHeldToolGun(player);
            if (stack.isEmpty()) {
                return;
            }
            // Action codes 0 to 4 select begin, finish, toggle, delete and begin-editing. The
            // index field is used only by codes 2 to 4.
            switch (payload.action()) {
                case 0 -> FlightControlToolGunItem.beginSelectionGroup(stack);
                case 1 -> FlightControlToolGunItem.finishSelectionGroup(stack, player.level());
                case 2 -> FlightControlToolGunItem.toggleLoadedSelectionGroup(
                        stack, payload.index(), player.level());
                case 3 -> FlightControlToolGunItem.deleteSelectionGroup(
                        stack, payload.index());
                case 4 -> FlightControlToolGunItem.beginEditingSelectionGroup(
                        stack, payload.index(), player.level());
                // Any other action code is ignored.
                default -> {
                }
            }
        });
    }

    /**
     * InteractionHand.values() lists the main hand before the off hand, so a tool gun in the main
     * hand wins. ItemStack.EMPTY signals that neither hand holds one.
     */
    private static ItemStack findHeldToolGun(Player player) {
        for (var hand : InteractionHand.values()) {
            var stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof FlightControlToolGunItem) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Varargs check used by the multi-value config handlers. Any NaN or infinity fails, and an
     * empty argument list passes.
     */
    private static boolean finite(double... values) {
        for (double value : values) {
            if (!Double.isFinite(value)) return false;
        }
        return true;
    }

    /**
     * Each of these single-method interfaces gives one client-bound payload its own replaceable
     * handler type, so the handlers can be supplied as lambdas.
     */
    @FunctionalInterface
    public interface SonicBoomCloudHandler {
        void handle(SonicBoomCloudPayload payload, IPayloadContext context);
    }

    /**
     * Receives the view-reset notice for a controller position.
     */
    @FunctionalInterface
    public interface MouseFlightViewResetHandler {
        void handle(ResetMouseFlightViewPayload payload, IPayloadContext context);
    }

    /**
     * Receives the rebase sync, whose revision the client echoes back as appliedRevision.
     */
    @FunctionalInterface
    public interface MouseFlightTargetSyncHandler {
        void handle(SyncMouseFlightTargetPayload payload, IPayloadContext context);
    }

    /**
     * Receives the mouse-flight debug toggle.
     */
    @FunctionalInterface
    public interface MouseFlightDebugHandler {
        void handle(SetMouseFlightDebugPayload payload, IPayloadContext context);
    }

    /**
     * Receives redstone proxy editor snapshots, tagged with the container id.
     */
    @FunctionalInterface
    public interface RedstoneProxySnapshotHandler {
        void handle(SyncRedstoneProxyEditorSnapshotPayload payload, IPayloadContext context);
    }

    /**
     * Receives profile builder snapshots, tagged with the container id.
     */
    @FunctionalInterface
    public interface NavigationProfileBuilderSnapshotHandler {
        void handle(SyncNavigationProfileBuilderSnapshotPayload payload, IPayloadContext context);
    }

    /**
     * Receives the outcome of a single AFN channel capture.
     */
    @FunctionalInterface
    public interface NavigationProfileBuilderAfnChannelHandler {
        void handle(SyncNavigationProfileBuilderAfnChannelPayload payload, IPayloadContext context);
    }

    /**
     * Receives navigation terminal snapshots, tagged with the container id.
     */
    @FunctionalInterface
    public interface NavigationTerminalSnapshotHandler {
        void handle(SyncNavigationTerminalSnapshotPayload payload, IPayloadContext context);
    }
}
