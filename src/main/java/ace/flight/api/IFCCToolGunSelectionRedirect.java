package ace.flight.api;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/** A part of a multi-block actuator that the tool gun treats as its anchor block. */
public interface IFCCToolGunSelectionRedirect {
    /** The anchor's position, or null to keep the clicked block. */
    @Nullable
    BlockPos getFCCToolGunSelectionAnchorPos();
}
