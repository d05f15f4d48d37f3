/*
 * Intercepts entity rendering at its start and hands far blazes to a batch renderer instead of
 * letting vanilla draw each one. A blaze takes the batch path only when the world is loaded, the
 * feature is on, the blaze is visible and not riding, and it is at or beyond the batch distance;
 * in every other case the method returns without cancelling and vanilla renders it.
 */
package dev.zalveno.zalveno.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.zalveno.zalveno.client.BlazeBatchRenderer;
import dev.zalveno.zalveno.client.BlazeGpuRenderer;
import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Blaze;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderDispatcher.class)
public abstract class BlazeBatchCull {
    @Inject(method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void zalveno$batchFarBlaze(Entity entity, double rx, double ry, double rz, float entityYaw,
                                         float partialTicks, PoseStack poseStack,
                                         MultiBufferSource buffers,
                                         int lightTexture, CallbackInfo ci) {
        if (!ZalveNoEngine.isWorldLoaded()) return;
        if (!ModConfig.CLIENT.entities.blazeBatchRenderer.get()) return;
        if (!(entity instanceof Blaze blaze)) return;
        if (blaze.isInvisible() || blaze.isPassenger()) return;

        double range = ModConfig.CLIENT.entities.blazeBatchDistance.get();
        // The render offsets are relative to the camera, so this is squared camera distance; with
        // a range of 32, blazes with distSq of 1024 or more are batched.
        double distSq = rx * rx + ry * ry + rz * rz;
        if (range <= 0) return;
        if (distSq < range * range) return;

        // simple reaches only the CPU batch renderer; the GPU instancing path takes no light or
        // LOD flag.
        boolean simple = ModConfig.CLIENT.entities.blazeImpostorLod.get()
                && distSq >= (double) ModConfig.CLIENT.entities.blazeImpostorDistance.get()
                * ModConfig.CLIENT.entities.blazeImpostorDistance.get();
        boolean submitted = ModConfig.CLIENT.entities.blazeGpuInstancing.get()
                ? BlazeGpuRenderer.INSTANCE.submit(rx, ry, rz, blaze.tickCount)
                : BlazeBatchRenderer.INSTANCE.submit(rx, ry, rz, lightTexture, blaze.tickCount, simple);
        // Vanilla rendering is skipped only if a renderer accepted the blaze, so a false return
        // still gets it drawn.
        if (submitted) {
            ci.cancel();
        }
    }
}
