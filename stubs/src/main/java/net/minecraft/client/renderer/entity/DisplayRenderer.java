// Stand-in for Minecraft's net.minecraft.client.renderer.entity.DisplayRenderer (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Display;

public abstract class DisplayRenderer<T extends Display> extends EntityRenderer<T> {
    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
