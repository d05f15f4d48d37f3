// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture whose pixels live in memory and are uploaded on request. */
public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
    }

    /** Would copy the pixels to the GPU; no GPU here. */
    public void upload() {
    }

    public NativeImage getPixels() {
        return pixels;
    }
}
