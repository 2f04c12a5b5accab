package ace.flight.navigation;

import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * Published state of one controller block at port index 1..5: where it is, whether it is loaded,
 * linked and contributing, its tuning and inputs, and the local authority it holds.
 */
public record NavigationControllerSnapshot(int index, BlockPos position, String blockDescriptionId, boolean loaded,
        boolean linkedToComputer, boolean contributing, NavigationControllerKind kind,
        NavigationControllerSettings settings, NavigationControllerInputs inputs, UUID nodeIncarnation,
        NavigationControllerCapabilities capabilities, long localAuthorityRevision,
        NavigationLocalAuthoritySnapshot localAuthority) {
}
