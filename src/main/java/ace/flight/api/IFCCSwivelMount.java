package ace.flight.api;

import net.minecraft.core.BlockPos;

/** A swivel mount that carries flap bearings linked to a flight control computer. */
public interface IFCCSwivelMount {
    /** Forgets the flap at this position without touching the flap's own link. */
    void removeFCCMountedFlapBearingReferenceOnly(BlockPos flapPos);
}
