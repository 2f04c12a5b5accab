// Stand-in for the host's class dev.engine_room.flywheel.lib.instance.InstanceTypes (Flywheel): the built-in kinds.
package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.api.instance.InstanceType;

public final class InstanceTypes {
    public static final InstanceType<TransformedInstance> TRANSFORMED = TransformedInstance::new;

    private InstanceTypes() {
    }
}
