/*
 * Makes the target engine fan block entity implement AeronauticsPropellerFCCThruster and report
 * true, so it bypasses the flight computer's reversal switch threshold.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.neoforge.compat.AeronauticsPropellerFCCThruster;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(
        targets = "com.cxw.aeroengineering.content.blockentity.EngineFanBlockEntity",
        remap = false
)
public abstract class AeroEngineFanFCCMixin implements AeronauticsPropellerFCCThruster {
    @Override
    public boolean bypassesFCCReversalSwitchThreshold() {
        return true;
    }
}
