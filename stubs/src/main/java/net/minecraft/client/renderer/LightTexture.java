// Stand-in for Minecraft's net.minecraft.client.renderer.LightTexture (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer;

import net.minecraft.util.Mth;
import net.minecraft.world.level.dimension.DimensionType;

public class LightTexture {
    /** Would bind the light map on texture unit 2; no GPU here. */
    public void turnOnLightLayer() {
    }

    public void turnOffLightLayer() {
    }

    /** Brightness of a light level 0..15: a curve that rises faster near the top, lifted by the dimension's ambient light. */
    public static float getBrightness(DimensionType dimensionType, int lightLevel) {
        float level = lightLevel / 15.0F;
        float curve = level / (4.0F - 3.0F * level);
        return Mth.lerp(dimensionType.ambientLight(), curve, 1.0F);
    }
}
