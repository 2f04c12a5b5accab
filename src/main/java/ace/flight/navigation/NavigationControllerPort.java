/*
 * Contract a controller block fulfils to take part in navigation. It reports its capabilities,
 * inputs and settings and the revisions that command views are checked against. Once per step it
 * receives a command view and adds its force and torque to shared body-frame arrays.
 */
package ace.flight.navigation;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;

import java.util.UUID;

/**
 * A controller block as a node of navigation: what it offers and reports, the revisions commands
 * are stamped with, and the step that turns a command view into wrench on the body.
 */
public interface NavigationControllerPort {
    /**
     * Whether the port currently accepts navigation commands.
     */
    boolean navigationCommandPortEnabled();

    NavigationControllerKind navigationControllerKind();

    NavigationControllerCapabilities navigationCapabilities();

    /** Identity of this controller instance; a replaced block gets a new one. */
    UUID navigationNodeIncarnation();

    /** Advances whenever what the controller may do locally changes. */
    long navigationLocalAuthorityRevision();

    /** Advances whenever the frame that commands refer to changes. */
    long navigationControlBasisRevision();

    /**
     * Samples the controller's reported inputs at the given game time.
     */
    NavigationControllerInputs navigationInputsSnapshot(long gameTime);

    /**
     * Snapshot of what the controller may currently do locally, paired with
     * navigationLocalAuthorityRevision.
     */
    NavigationLocalAuthoritySnapshot navigationLocalAuthoritySnapshot();

    /**
     * The tuning published with the snapshot. The record type is expected to follow
     * navigationControllerKind.
     */
    NavigationControllerSettings navigationSettingsSnapshot(long gameTime);

    /** Drops what the controller learned from earlier navigation steps. */
    void invalidateNavigationTransientState();

    /** Adds this controller's share to forceOut/torqueOut (body frame) for one step. */
    NavigationPortResult contributeNavigationWrench(NavigationControllerCommandView view, Object subLevel,
            RigidBodyHandle handle, double dt, double[] forceOut, double[] torqueOut);
}
