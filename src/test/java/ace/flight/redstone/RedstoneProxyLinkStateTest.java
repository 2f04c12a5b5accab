/*
 * Tests RedstoneProxyLinkState, which holds at most two proxy links in slots 1 and 2 and the
 * action names each linked proxy claims. notifyProxyLink(linked, index, id, pos) fills slots in
 * order and returns the departing claims on unlink. getProxySlot returns 0 for a proxy with no
 * slot. A proxy is matched by its id when one is given and by its position otherwise. The tests
 * also cover a save and load round trip and matching a signal source to its proxy.
 */
package ace.flight.redstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

class RedstoneProxyLinkStateTest {
    private static final UUID A = new UUID(1, 1);
    private static final UUID B = new UUID(2, 2);
    private static final UUID C = new UUID(3, 3);
    private static final BlockPos POS_A = new BlockPos(0, 64, 0);
    private static final BlockPos POS_B = new BlockPos(5, 64, 0);

    @Test
    void twoSlotsAreFilledInOrderAndAThirdProxyIsRefused() {
        RedstoneProxyLinkState state = new RedstoneProxyLinkState();
        // Slots are given in link order, not by the link index, so A takes slot 1 and B takes slot
        // 2.
        state.notifyProxyLink(true, 3, A, POS_A);
        state.notifyProxyLink(true, 1, B, POS_B);

        assertEquals(1, state.getProxySlot(A, POS_A));
        assertEquals(2, state.getProxySlot(B, null));
        assertFalse(state.acceptsProxy(C, new BlockPos(9, 9, 9)));
        // The target is full, so C's link is ignored and C gets no slot.
        state.notifyProxyLink(true, 1, C, new BlockPos(9, 9, 9));
        assertEquals(0, state.getProxySlot(C, null));
        // A linked proxy is still accepted when the target is full.
        assertTrue(state.acceptsProxy(A, POS_A));
    }

    @Test
    void proxyIdDecidesOverPositionAndAMovedProxyKeepsItsSlot() {
        RedstoneProxyLinkState state = new RedstoneProxyLinkState();
        state.notifyProxyLink(true, 2, A, POS_A);
        BlockPos moved = new BlockPos(100, 70, 100);

        assertEquals(1, state.getProxySlot(A, moved));
        // B's id does not match A, so it gets no slot even though it stands at A's position.
        assertEquals(0, state.getProxySlot(B, POS_A));
        // Without an id the position decides.
        assertEquals(1, state.getProxySlot(null, POS_A));

        // Linking A again at a new position updates its position and link index and keeps it in
        // slot 1.
        state.notifyProxyLink(true, 4, A, moved);
        assertEquals(moved, state.getLinkedProxyPos(1));
        assertEquals(4, state.getLinkIndex(1));
        assertNull(state.getLinkedProxyPos(2));
    }

    @Test
    void unlinkReturnsTheDepartingClaimsAndOthersStay() {
        RedstoneProxyLinkState state = new RedstoneProxyLinkState();
        state.notifyProxyLink(true, 1, A, POS_A);
        state.notifyProxyLink(true, 1, B, POS_B);
        // updateClaims returns true only when the claim set changes; sending the same set again
        // gives false.
        assertTrue(state.updateClaims(A, POS_A, Set.of("master_switch", "pitch_up")));
        assertFalse(state.updateClaims(A, POS_A, Set.of("master_switch", "pitch_up")));
        state.updateClaims(B, POS_B, Set.of("yaw_left"));
        // An unlinked proxy claims nothing.
        assertFalse(state.updateClaims(C, null, Set.of("roll_left")));

        assertEquals(Set.of("master_switch", "pitch_up", "yaw_left"), state.getClaimedActions());
        // Claims are listed without A's; the null position is not used to exclude anything.
        assertEquals(Set.of("yaw_left"), state.getClaimedActionsExcluding(A, null));

        assertEquals(Set.of("master_switch", "pitch_up"), state.notifyProxyLink(false, 1, A, POS_A));
        assertEquals(Set.of("yaw_left"), state.getClaimedActions());
        assertFalse(state.isEmpty());
        // With a null id, the unlink is matched by position.
        state.notifyProxyLink(false, 1, null, POS_B);
        assertTrue(state.isEmpty());
    }

    @Test
    void linksAndClaimsSurviveSaveAndLoad() {
        RedstoneProxyLinkState state = new RedstoneProxyLinkState();
        state.notifyProxyLink(true, 7, A, POS_A);
        state.notifyProxyLink(true, 2, null, POS_B);
        state.updateClaims(A, null, Set.of("next_path", "master_switch"));
        CompoundTag tag = new CompoundTag();
        state.save(tag);

        RedstoneProxyLinkState loaded = new RedstoneProxyLinkState();
        // The load replaces this earlier link by C, so C has no slot afterward.
        loaded.notifyProxyLink(true, 1, C, POS_A);
        loaded.load(tag);

        assertEquals(A, loaded.getLinkedProxyId(1));
        assertEquals(POS_A, loaded.getLinkedProxyPos(1));
        assertEquals(7, loaded.getLinkIndex(1));
        assertNull(loaded.getLinkedProxyId(2));
        assertEquals(POS_B, loaded.getLinkedProxyPos(2));
        assertEquals(0, loaded.getProxySlot(C, null));
        // Excluding by position drops slot 2, which has no claims, and leaves A's claims.
        assertEquals(Set.of("next_path", "master_switch"), loaded.getClaimedActionsExcluding(POS_B));
    }

    @Test
    void signalSourceBelongsToItsProxyByIdOrPosition() {
        RedstoneProxySignalSource source = new RedstoneProxySignalSource(A, POS_A, ProxyFace.UP);

        assertTrue(source.belongsTo(A, new BlockPos(1, 1, 1)));
        assertFalse(source.belongsTo(B, POS_A));
        assertTrue(source.belongsTo(null, POS_A));
        // With neither an id nor a position there is nothing to match, so the answer is false.
        assertFalse(new RedstoneProxySignalSource(null, null, ProxyFace.UP).belongsTo(null, null));
    }
}
