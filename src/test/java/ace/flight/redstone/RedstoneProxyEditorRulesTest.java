/*
 * Tests small editor rules for redstone proxies. The session guard compares proxy ids and
 * revisions, the snapshot link count has bounds, and a face assignment needs both a target
 * position and an action name.
 */
package ace.flight.redstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;

class RedstoneProxyEditorRulesTest {

    @Test
    void sessionGuardMatchesOnlyTheSameProxyAtTheSameRevision() {
        UUID proxy = new UUID(4, 2);

        // The revisions must be equal: 6 against 5 is stale.
        assertEquals(RedstoneProxyEditorSessionGuard.Result.MATCH,
                RedstoneProxyEditorSessionGuard.validate(proxy, 5, proxy, 5));
        assertEquals(RedstoneProxyEditorSessionGuard.Result.STALE_REVISION,
                RedstoneProxyEditorSessionGuard.validate(proxy, 6, proxy, 5));
        assertEquals(RedstoneProxyEditorSessionGuard.Result.WRONG_PROXY,
                RedstoneProxyEditorSessionGuard.validate(proxy, 5, new UUID(4, 3), 5));
        // A null proxy id is treated as the wrong proxy, not as a match.
        assertEquals(RedstoneProxyEditorSessionGuard.Result.WRONG_PROXY,
                RedstoneProxyEditorSessionGuard.validate(proxy, 5, null, 5));
    }

    @Test
    void snapshotLinkCountIsBounded() {
        // Both ends of the range, 0 and MAX_SNAPSHOT_LINKS, are accepted; −1 and MAX + 1 are
        // refused.
        assertTrue(RedstoneProxyConstraints.isSnapshotLinkCountSupported(0));
        assertTrue(RedstoneProxyConstraints.isSnapshotLinkCountSupported(RedstoneProxyConstraints.MAX_SNAPSHOT_LINKS));
        assertFalse(RedstoneProxyConstraints.isSnapshotLinkCountSupported(
                RedstoneProxyConstraints.MAX_SNAPSHOT_LINKS + 1));
        assertFalse(RedstoneProxyConstraints.isSnapshotLinkCountSupported(-1));
    }

    @Test
    void anAssignmentNeedsATargetAndAnAction() {
        // An empty action name or a null position means no assignment.
        assertTrue(new FaceAssignment(new BlockPos(0, 1, 0), "pitch_up").hasAssignment());
        assertFalse(new FaceAssignment(new BlockPos(0, 1, 0), "").hasAssignment());
        assertFalse(new FaceAssignment(null, "pitch_up").hasAssignment());
        assertFalse(FaceAssignment.NONE.hasAssignment());
    }
}
