// Stand-in for the host's interface dev.engine_room.flywheel.api.instance.Instancer (Flywheel): makes instances of one
// model.
package dev.engine_room.flywheel.api.instance;

@FunctionalInterface
public interface Instancer<I extends Instance> {
    I createInstance();
}
