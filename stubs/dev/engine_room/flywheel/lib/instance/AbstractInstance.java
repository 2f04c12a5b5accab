// Stand-in for the host's class dev.engine_room.flywheel.lib.instance.AbstractInstance (Flywheel): an instance's
// light, visibility and change flag.
package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.api.instance.Instance;

public abstract class AbstractInstance implements Instance {
    private boolean visible = true;
    private boolean changed;
    private boolean deleted;
    private int light;

    public AbstractInstance light(int packedLight) {
        light = packedLight;
        return this;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setChanged() {
        changed = true;
    }

    @Override
    public void delete() {
        deleted = true;
    }
}
