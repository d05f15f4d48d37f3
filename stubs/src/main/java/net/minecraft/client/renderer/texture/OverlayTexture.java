// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** Overlay coordinates u = 0 (no red hurt flash), v = 10 (no white flash), packed as v << 16 | u. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
