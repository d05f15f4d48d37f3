/*
 * Times each living-entity draw and replaces every per-layer render call inside it with a guarded
 * one. A layer is skipped only when a world is loaded and EntityRenderContext, filled by the
 * dispatcher hook before this draw, refuses the entity's layers. Layers that do draw are timed one
 * by one. The static block and the INJ flag record that the mixin was applied and that its hook
 * was reached.
 */
package dev.zalveno.zalveno.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.zalveno.zalveno.client.EntityRenderContext;
import dev.zalveno.zalveno.engine.ZalveNoEngine;
import dev.zalveno.zalveno.optim.EntityPerformance;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips a living entity's render layers (armour, held items, ...) beyond the layer cull distance. */
@Mixin(LivingEntityRenderer.class)
public abstract class LayerCull {
    /**
     * Start of the living draw, written at the HEAD of render and read at its RETURN.
     */
    @Unique private long zalveno$livingStart;

    static {
        ZalveNoEngine.MIXIN_LAYER_CULL = true;
    }

    /**
     * The start is taken with or without a world; only the RETURN hook checks the world before
     * recording.
     */
    @Inject(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"), require = 1)
    private void zalveno$beginLiving(CallbackInfo info) {
        ZalveNoEngine.INJ_LAYER_CULL = true;
        zalveno$livingStart = System.nanoTime();
    }

    @Inject(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("RETURN"), require = 1)
    private void zalveno$endLiving(CallbackInfo info) {
        if (ZalveNoEngine.isWorldLoaded()) {
            EntityPerformance.recordLiving(System.nanoTime() - zalveno$livingStart);
        }
    }

    /**
     * Each layer render call vanilla makes lands here, with the layer as the receiver. Returning
     * without calling it drops only that layer; the body and the other calls still run. With no
     * world loaded, every layer draws.
     */
    @Redirect(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/layers/RenderLayer;render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/Entity;FFFFFF)V"),
            require = 1)
    private <T extends Entity, M> void zalveno$cullLayer(RenderLayer<T, M> layer, PoseStack poseStack, MultiBufferSource buffer,
                                                         int packedLight, T entity, float limbSwing, float limbSwingAmount,
                                                         float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (ZalveNoEngine.isWorldLoaded() && !EntityRenderContext.shouldRenderLayers(entity)) {
            return;
        }
        long start = System.nanoTime();
        layer.render(poseStack, buffer, packedLight, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
        // Only drawn layers add to the layer time; skipped ones record nothing.
        EntityPerformance.recordLayer(System.nanoTime() - start);
    }
}
