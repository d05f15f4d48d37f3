/*
 * Cancels item frame rendering for frames farther from the local player than the configured item
 * frame distance, comparing squared distances so that no square root is needed.
 */
package dev.zalveno.zalveno.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemFrameRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemFrameRenderer.class)
public abstract class ItemFrameDistanceLod
{
    /** Skips rendering item frames farther from the player than the configured distance. */
    @Inject(method = "render(Lnet/minecraft/world/entity/Entity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V", at = @At("HEAD"), cancellable = true, require = 1)
    private void zalveno$cullDistantFrame(final Entity frame, final float yaw, final float partialTicks, final PoseStack poseStack, final MultiBufferSource bufferSource, final int packedLight, final CallbackInfo callback)
    {
        if (!ZalveNoEngine.isWorldLoaded())
        {
            return;
        }
        final double limit = ModConfig.CLIENT.entities.itemFrameDistance.get();
        // A limit of zero or less turns the cull off, so every frame renders.
        if (limit <= 0)
        {
            return;
        }
        final LocalPlayer player = Minecraft.getInstance().player;
        // With no player present nothing is culled; with a limit of 32, a frame 33 blocks away
        // gives 1089 > 1024 and is skipped.
        if (player != null && frame.distanceToSqr(player) > limit * limit)
        {
            callback.cancel();
        }
    }
}
