// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemFrameRenderer (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ItemFrame;

public class ItemFrameRenderer<T extends ItemFrame> extends EntityRenderer<T> {
    /** Would draw the frame and its item into the buffers; the stand-in draws nothing. */
    public void render(T frame, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight) {
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
