// Stand-in for the host's interface dev.engine_room.flywheel.api.instance.InstancerProvider (Flywheel): instancers by
// instance type and model; the stand-in's instancers only make instances.
package dev.engine_room.flywheel.api.instance;

import dev.engine_room.flywheel.api.model.Model;

public interface InstancerProvider {
    default <I extends Instance> Instancer<I> instancer(InstanceType<I> type, Model model) {
        return type::create;
    }

    default <I extends Instance> Instancer<I> instancer(InstanceType<I> type, Model model, int bias) {
        return instancer(type, model);
    }
}
