// Stand-in for the host's class net.minecraft.client.gui.components.AbstractSliderButton (Minecraft): a 0..1 value
// set by clicking or dragging along the slider (4 pixels of handle at each end) or with the arrow keys.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Left and right arrows move one pixel's worth.
        if (!isActive() || keyCode != 263 && keyCode != 262) {
            return false;
        }
        setValue(value + (keyCode == 263 ? -1.0 : 1.0) / (width - 8));
        return true;
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + 4)) / (width - 8));
    }

    private void setValue(double next) {
        double previous = value;
        value = Mth.clamp(next, 0.0, 1.0);
        if (previous != value) {
            applyValue();
        }
        updateMessage();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
