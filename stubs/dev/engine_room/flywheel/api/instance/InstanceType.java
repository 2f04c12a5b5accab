// Stand-in for the host's interface dev.engine_room.flywheel.api.instance.InstanceType (Flywheel): a kind of instance.
package dev.engine_room.flywheel.api.instance;

@FunctionalInterface
public interface InstanceType<I extends Instance> {
    I create();
}
