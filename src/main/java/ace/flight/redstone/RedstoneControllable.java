/*
 * Declares what a proxy-driven target must offer: its action list, signal delivery, link
 * notifications, slot queries and per-proxy action claims. The default methods only fill the
 * missing identity arguments with null and forward to the full abstract forms. An implementer
 * therefore writes each behaviour once, in the full form, and must cope with a null id, a null
 * position, or both.
 */
package ace.flight.redstone;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * The target side of redstone proxy links. A target holds up to two proxies (slots 1 and 2); each
 * proxy claims the actions its inputs are mapped to. A proxy is known by its id and world position;
 * the forms without an id come from callers that only know the position.
 */
public interface RedstoneControllable {

    List<RedstoneAction> getRedstoneActions();

    /** The action's own translation; {@code targetIndex} lets a target with several parts name them apart. */
    default Component getRedstoneActionDisplayName(String actionId, int targetIndex) {
        // Scans the actions in list order and uses the first one with a matching id; the default
        // ignores targetIndex.
        for (RedstoneAction action : getRedstoneActions()) {
            if (action.id().equals(actionId)) {
                return Component.translatable(action.translationKey());
            }
        }
        // An unknown id is shown as its raw text, so an unlisted pitch_up appears literally as
        // pitch_up.
        return Component.literal(actionId);
    }

    default void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength) {
        // Both proxy id and position are null here, so the implementer cannot tell which proxy
        // sent the signal.
        applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, null);
    }

    default void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
            @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        // Only the id is filled with null, so the signal can be matched to a proxy by position
        // alone.
        applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, proxyWorldPos, proxyFace);
    }

    void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
            @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace);

    /** {@code linkIndex} is the target's 1-based number in the proxy's link table (0 when unknown). */
    default void notifyProxyLink(boolean linked, int linkIndex, @Nullable BlockPos proxyWorldPos) {
        // Only the position identifies the proxy here; the id is passed as null.
        notifyProxyLink(linked, linkIndex, null, proxyWorldPos);
    }

    void notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos);

    /** True when the proxy already holds a slot here or a slot is free. */
    boolean acceptsProxy(@Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos);

    /** The slot (1 or 2) the proxy holds, 0 when it holds none. */
    int getProxySlot(@Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos);

    @Nullable
    BlockPos getLinkedProxyPos(int slot);

    @Nullable
    UUID getLinkedProxyId(int slot);

    /**
     * Shorthands for slots 1 and 2 of getLinkedProxyPos.
     */
    @Nullable
    default BlockPos getLinkedProxy1Pos() {
        return getLinkedProxyPos(1);
    }

    @Nullable
    default BlockPos getLinkedProxy2Pos() {
        return getLinkedProxyPos(2);
    }

    /**
     * Replaces the action set claimed by the proxy identified by id, position or both.
     */
    void updateProxyActionClaims(@Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos, Set<String> claimedActions);

    default void updateProxyActionClaims(BlockPos proxyWorldPos, Set<String> claimedActions) {
        // Position-only form; the id is null.
        updateProxyActionClaims(null, proxyWorldPos, claimedActions);
    }

    /** The actions claimed by all linked proxies. */
    Set<String> getProxyClaimedActions();

    /**
     * The union of the claims of every linked proxy other than the one named, e.g. for checking
     * what another proxy already holds.
     */
    Set<String> getProxyClaimedActionsExcluding(@Nullable UUID proxyId, @Nullable BlockPos proxyPos);

    default Set<String> getProxyClaimedActionsExcluding(@Nullable BlockPos proxyWorldPos) {
        return getProxyClaimedActionsExcluding(null, proxyWorldPos);
    }
}
