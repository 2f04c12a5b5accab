// Stand-in for the host's class com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType (Create): the key
// a smart block entity keeps one behaviour under.
package com.simibubi.create.foundation.blockEntity.behaviour;

public class BehaviourType<T extends BlockEntityBehaviour> {
}
