/*
 * Records which proxy and which face hold a target's signal high; belongsTo hands the match to
 * RedstoneProxyLinkState.sameProxy, so an input is matched to a proxy exactly as a link slot is.
 */
package ace.flight.redstone;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;

/** One proxy input (proxy and face) that holds a signal high on a target. */
public record RedstoneProxySignalSource(@Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos,
        @Nullable ProxyFace face) {

    /** True when this input is on the given proxy, matched like the proxy's link slot. */
    public boolean belongsTo(@Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        return RedstoneProxyLinkState.sameProxy(this.proxyId, this.proxyWorldPos, proxyId, proxyWorldPos);
    }
}
