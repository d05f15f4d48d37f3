// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    public abstract ResourceLocation getTextureLocation(T entity);
}
