// Stand-in for the host's interface com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.INamedIconOptions
// (Create): an option of a scroll option box, with its icon and label key.
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

import com.simibubi.create.foundation.gui.AllIcons;

public interface INamedIconOptions {
    AllIcons getIcon();

    String getTranslationKey();
}
