/*
 * Packs the navigation terminal's full editor state into one payload and unpacks it again. That
 * state covers the request outcome, enablement flags, profile and task state, AFN remote status, a
 * list of AFN channels and the attitude status. The compact constructor turns null texts into
 * empty strings and freezes the channel list. write clips texts and caps both lists so they fit
 * the limits that read enforces. read then checks each list count before it allocates. Any change
 * to a field must be made in the same position in both write and read.
 */
package ace.flight.network;

import ace.flight.compat.afn.AfnVariableRemoteStatus;
import ace.flight.navigation.NavigationAttitudeStatus;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileSlotSnapshot;
import ace.flight.navigation.NavigationTaskBlockReason;
import ace.flight.navigation.NavigationTaskPhase;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server to client: the navigation terminal's editor state, with how the last request went. The
 * channel and suppressed-index lists are capped on the wire; longer texts are cut.
 */
public record SyncNavigationTerminalSnapshotPayload(int containerId, Status status, String reason,
    long configRevision, boolean defaultEnabled, boolean effectiveEnabled, boolean autoAfnInfiniteRange,
    NavigationProfileSlotSnapshot.Status profileStatus, NavigationTaskPhase taskPhase,
    NavigationTaskBlockReason blockReason, String taskDetail, boolean afnInstalled, boolean afnOperational,
    AfnVariableRemoteStatus remoteStatus, String remoteDetail, List<AfnChannel> afnChannels,
    NavigationAttitudeStatus attitudeStatus) implements CustomPacketPayload {
    /**
     * Limit, in characters, for reason, taskDetail and remoteDetail.
     */
    public static final int MAX_TEXT_LENGTH = 1024;
    /**
     * Channels past this many are dropped by write and rejected by read.
     */
    public static final int MAX_AFN_CHANNELS = 256;
    /**
     * Limit on the attitude status's suppressed indices, applied the same way as the channel cap.
     */
    public static final int MAX_SUPPRESSED = 64;
    /**
     * Covers channel names and the attitude mode string.
     */
    private static final int MAX_NAME_LENGTH = 256;

    /**
     * Null texts become empty so that write can clip them without a check. List.copyOf gives an
     * immutable channel list and throws on a null list or a null element.
     */
    public SyncNavigationTerminalSnapshotPayload {
        Objects.requireNonNull(status);
        Objects.requireNonNull(profileStatus);
        Objects.requireNonNull(taskPhase);
        Objects.requireNonNull(blockReason);
        Objects.requireNonNull(remoteStatus);
        Objects.requireNonNull(attitudeStatus);
        reason = Objects.requireNonNullElse(reason, "");
        taskDetail = Objects.requireNonNullElse(taskDetail, "");
        remoteDetail = Objects.requireNonNullElse(remoteDetail, "");
        afnChannels = List.copyOf(afnChannels);
    }

    /**
     * Sent by ordinal, so the order of the constants is part of the wire format.
     */
    public enum Status {
        READY,
        APPLIED,
        STALE,
        REJECTED,
        NOT_READY
    }

    public record AfnChannel(UUID id, String name, NavigationProfileDefinition.AfnValueKind valueKind,
        boolean referenced, boolean infiniteRange, boolean authenticationReady) {
    }

    public static final Type<SyncNavigationTerminalSnapshotPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "sync_navigation_terminal_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncNavigationTerminalSnapshotPayload> STREAM_CODEC =
        StreamCodec.ofMember(SyncNavigationTerminalSnapshotPayload::write, SyncNavigationTerminalSnapshotPayload::read);

    @Override
    public Type<SyncNavigationTerminalSnapshotPayload> type() {
        return TYPE;
    }

    /**
     * Each list is preceded by its written length, and read depends on that length to know how
     * many entries follow.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(containerId);
        buf.writeEnum(status);
        // The text is clipped to the same limit writeUtf checks, so long text is shortened instead
        // of failing. A 1500-character reason sends only its first 1024 characters.
        buf.writeUtf(clip(reason, MAX_TEXT_LENGTH), MAX_TEXT_LENGTH);
        buf.writeLong(configRevision);
        buf.writeBoolean(defaultEnabled);
        buf.writeBoolean(effectiveEnabled);
        buf.writeBoolean(autoAfnInfiniteRange);
        buf.writeEnum(profileStatus);
        buf.writeEnum(taskPhase);
        buf.writeEnum(blockReason);
        buf.writeUtf(clip(taskDetail, MAX_TEXT_LENGTH), MAX_TEXT_LENGTH);
        buf.writeBoolean(afnInstalled);
        buf.writeBoolean(afnOperational);
        buf.writeEnum(remoteStatus);
        buf.writeUtf(clip(remoteDetail, MAX_TEXT_LENGTH), MAX_TEXT_LENGTH);
        // With 300 channels, 256 is written as the count and only the first 256 entries follow, so
        // the count and the entries always agree.
        int channels = Math.min(afnChannels.size(), MAX_AFN_CHANNELS);
        buf.writeVarInt(channels);
        for (AfnChannel channel : afnChannels.subList(0, channels)) {
            buf.writeUUID(channel.id());
            buf.writeUtf(clip(channel.name(), MAX_NAME_LENGTH), MAX_NAME_LENGTH);
            buf.writeEnum(channel.valueKind());
            buf.writeBoolean(channel.referenced());
            buf.writeBoolean(channel.infiniteRange());
            buf.writeBoolean(channel.authenticationReady());
        }
        // The attitude status is not sent as a unit. It goes out as its mode, its primary index
        // and its suppressed list, which read reassembles into a new NavigationAttitudeStatus.
        buf.writeUtf(clip(attitudeStatus.mode(), MAX_NAME_LENGTH), MAX_NAME_LENGTH);
        buf.writeVarInt(attitudeStatus.primaryIndex());
        // Uses the same capping as the channels: at most 64 indices, written after their count.
        int suppressed = Math.min(attitudeStatus.suppressed().size(), MAX_SUPPRESSED);
        buf.writeVarInt(suppressed);
        for (int index : attitudeStatus.suppressed().subList(0, suppressed)) {
            buf.writeVarInt(index);
        }
    }

    /**
     * Mirrors write field by field. A different order would shift every later read and either
     * throw or produce wrong values.
     */
    private static SyncNavigationTerminalSnapshotPayload read(RegistryFriendlyByteBuf buf) {
        int containerId = buf.readVarInt();
        Status status = buf.readEnum(Status.class);
        String reason = buf.readUtf(MAX_TEXT_LENGTH);
        long configRevision = buf.readLong();
        boolean defaultEnabled = buf.readBoolean();
        boolean effectiveEnabled = buf.readBoolean();
        boolean autoAfnInfiniteRange = buf.readBoolean();
        var profileStatus = buf.readEnum(NavigationProfileSlotSnapshot.Status.class);
        var taskPhase = buf.readEnum(NavigationTaskPhase.class);
        var blockReason = buf.readEnum(NavigationTaskBlockReason.class);
        String taskDetail = buf.readUtf(MAX_TEXT_LENGTH);
        boolean afnInstalled = buf.readBoolean();
        boolean afnOperational = buf.readBoolean();
        var remoteStatus = buf.readEnum(AfnVariableRemoteStatus.class);
        String remoteDetail = buf.readUtf(MAX_TEXT_LENGTH);
        // The count is checked before the ArrayList is sized, so a corrupt or hostile count cannot
        // force a huge allocation.
        int channelCount = count(buf, MAX_AFN_CHANNELS);
        var channels = new ArrayList<AfnChannel>(channelCount);
        for (int i = 0; i < channelCount; i++) {
            // The three booleans come in the order referenced, infiniteRange, authenticationReady,
            // which is the order write sends them.
            channels.add(new AfnChannel(buf.readUUID(), buf.readUtf(MAX_NAME_LENGTH),
                buf.readEnum(NavigationProfileDefinition.AfnValueKind.class), buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean()));
        }
        String mode = buf.readUtf(MAX_NAME_LENGTH);
        int primaryIndex = buf.readVarInt();
        int suppressedCount = count(buf, MAX_SUPPRESSED);
        var suppressed = new ArrayList<Integer>(suppressedCount);
        for (int i = 0; i < suppressedCount; i++) {
            suppressed.add(buf.readVarInt());
        }
        return new SyncNavigationTerminalSnapshotPayload(containerId, status, reason, configRevision, defaultEnabled,
            effectiveEnabled, autoAfnInfiniteRange, profileStatus, taskPhase, blockReason, taskDetail, afnInstalled,
            afnOperational, remoteStatus, remoteDetail, channels,
            new NavigationAttitudeStatus(mode, primaryIndex, suppressed));
    }

    /**
     * Reads one list length and accepts it only within 0..maximum. For example, 300 against 256
     * throws IllegalStateException, which aborts decoding of the whole payload.
     */
    private static int count(RegistryFriendlyByteBuf buf, int maximum) {
        int count = buf.readVarInt();
        if (count < 0 || count > maximum) {
            throw new IllegalStateException("invalid_navigation_terminal_list_size");
        }
        return count;
    }

    /**
     * Cuts by UTF-16 char count and returns short text unchanged. For example, a 1030-character
     * text becomes its first 1024 characters. The text must not be null.
     */
    private static String clip(String text, int maximum) {
        return text.length() > maximum ? text.substring(0, maximum) : text;
    }
}
