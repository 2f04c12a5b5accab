package ace.flight.neoforge.compat;

import org.jetbrains.annotations.Nullable;

/**
 * Hook implemented onto Aero Reformation's engine fan by a mixin, letting the FCC hold reverse
 * thrust control and report the reverse visual state.
 */
public interface AeroEngineFanReverseControlBridge {
    /**
     * The cfc$ prefix keeps these names apart from the engine fan's own members.
     */
    void cfc$renewFCCReverseControl(boolean fccWorkActive, boolean desiredReverse);
    void cfc$releaseFCCReverseControl();
    boolean cfc$isFCCReverseControlActive();
    boolean cfc$isFCCReverseDesired();

    void cfc$readReverseVisualState(boolean active, boolean reverse);

    /**
     * May return null, so callers must check before unboxing.
     */
    @Nullable
    Boolean cfc$getFCCReverseVisualOverride();
}
