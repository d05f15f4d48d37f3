// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window (not the real class): only what ZalveNo calls.
package com.mojang.blaze3d.platform;

/** The game window's size in pixels and in GUI units (pixels divided by the GUI scale, rounded up). */
public class Window {
    private final int width;
    private final int height;
    private final int guiScaledWidth;
    private final int guiScaledHeight;

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScaledWidth = (int) Math.ceil(width / guiScale);
        this.guiScaledHeight = (int) Math.ceil(height / guiScale);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
