// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen (not the real class): only what ZalveNo calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;

    /**
     * The title is dropped here, while Minecraft's Screen keeps it for getTitle().
     */
    protected Screen(Component title) {
    }

    /** Called by Minecraft.setScreen with the GUI-scaled window size. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {}

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    public boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

    public boolean isPauseScreen() { return true; }

    public void onClose() {
        if (minecraft != null) minecraft.setScreen(null);
    }
}
