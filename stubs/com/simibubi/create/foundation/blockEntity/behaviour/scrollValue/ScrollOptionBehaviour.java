// Stand-in for the host's class com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollOptionBehaviour
// (Create): a scroll value that picks one constant of an enum; the value is the constant's ordinal.
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import net.minecraft.network.chat.Component;

public class ScrollOptionBehaviour<E extends Enum<E> & INamedIconOptions> extends ScrollValueBehaviour {
    private final E[] options;

    public ScrollOptionBehaviour(Class<E> enum_, Component label, SmartBlockEntity be, ValueBoxTransform slot) {
        super(label, be, slot);
        // Create also bounds the value to the option count here; this stub does not.
        options = enum_.getEnumConstants();
    }

    public E get() {
        return options[value];
    }
}
