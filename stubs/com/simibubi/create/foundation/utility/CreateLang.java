// Stand-in for the host's class com.simibubi.create.foundation.utility.CreateLang (Create): Create's own texts.
package com.simibubi.create.foundation.utility;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class CreateLang {
    private CreateLang() {
    }

    /** The text under Create's namespace: "tooltip.stressImpact" is "create.tooltip.stressImpact". */
    public static MutableComponent translateDirect(String key, Object... args) {
        return Component.translatable("create." + key, args);
    }
}
