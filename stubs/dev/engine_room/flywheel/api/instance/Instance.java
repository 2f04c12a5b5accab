// Stand-in for the host's interface dev.engine_room.flywheel.api.instance.Instance (Flywheel): one drawn copy of a
// model.
package dev.engine_room.flywheel.api.instance;

public interface Instance {
    void delete();
}
