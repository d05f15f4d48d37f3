// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.RenderLayer (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

/** One extra layer (armour, held items, ...) drawn over a living entity's model. */
public abstract class RenderLayer<T extends Entity, M> {
    public abstract void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing,
                                float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch);
}
