// Stand-in for the host's class com.simibubi.create.foundation.gui.AllIcons (Create): the GUI icons; the project names
// a few as option icons.
package com.simibubi.create.foundation.gui;

public class AllIcons {
    public static final AllIcons I_CONFIG_UNLOCKED = new AllIcons();
    public static final AllIcons I_TOOL_ROTATE = new AllIcons();
    public static final AllIcons I_TARGET = new AllIcons();
}
