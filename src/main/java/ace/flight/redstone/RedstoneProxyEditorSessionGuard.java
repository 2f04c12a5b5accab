/*
 * Compares the proxy id and revision a request carries with the current ones and reports one
 * result.
 */
package ace.flight.redstone;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Checks an editor request against the proxy it was opened for: the proxy id must be the same and the
 * configuration revision unchanged since the editor's snapshot.
 */
public final class RedstoneProxyEditorSessionGuard {

    public enum Result {
        MATCH,
        /** The request names another proxy (or none). */
        WRONG_PROXY,
        /** The proxy changed since the editor's snapshot. */
        STALE_REVISION
    }

    private RedstoneProxyEditorSessionGuard() {
    }

    public static Result validate(@Nullable UUID actualProxyId, long actualRevision,
            @Nullable UUID expectedProxyId, long expectedRevision) {
        // A null actual id never matches, even against a null expected id. The id is checked
        // first, so a different proxy with an equal revision still gives WRONG_PROXY.
        if (actualProxyId == null || !actualProxyId.equals(expectedProxyId)) return Result.WRONG_PROXY;
        // The revisions must be exactly equal; any difference, higher or lower, gives
        // STALE_REVISION.
        return actualRevision == expectedRevision ? Result.MATCH : Result.STALE_REVISION;
    }
}
