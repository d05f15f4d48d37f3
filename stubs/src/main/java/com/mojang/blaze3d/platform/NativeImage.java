// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage (not the real class): only what ZalveNo calls.
package com.mojang.blaze3d.platform;

/** An image kept in plain Java memory, one ABGR int per pixel. */
public class NativeImage {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        // Always zeroed here; Minecraft's leaves the memory uncleared unless useCalloc is true.
        this.pixels = new int[width * height];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        pixels[x + y * width] = abgr;
    }
}
