// Stand-in for Minecraft's net.minecraft.client.renderer.DimensionSpecialEffects (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer;

import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Vector3f;

/** How a dimension looks; the stand-in keeps only whether its light map is forced bright (as in the Nether). */
public class DimensionSpecialEffects {
    private final boolean forceBrightLightmap;

    public DimensionSpecialEffects(boolean forceBrightLightmap) {
        this.forceBrightLightmap = forceBrightLightmap;
    }

    public boolean forceBrightLightmap() {
        return forceBrightLightmap;
    }

    /** NeoForge's hook for a dimension to tint one light map cell; plain dimensions leave the colour as it is. */
    public void adjustLightmapColors(ClientLevel level, float partialTicks, float skyDarken, float blockLightRedFlicker,
                                     float skyLight, int pixelX, int pixelY, Vector3f colors) {
    }
}
