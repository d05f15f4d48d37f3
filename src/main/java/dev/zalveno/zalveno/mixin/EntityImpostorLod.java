/*
 * Replaces distant living entities with a flat textured impostor. Before the dispatcher renders an
 * entity, the head hook checks the config and the entity's state, then measures distance from the
 * camera-relative offset. It then submits the entity's texture and box size to
 * EntityImpostorBatchRenderer and cancels the normal render. If any check fails, or anything
 * throws, vanilla rendering stays in place.
 */
package dev.zalveno.zalveno.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.zalveno.zalveno.client.EntityImpostorBatchRenderer;
import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;
import dev.zalveno.zalveno.optim.EntityPerformance;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderDispatcher.class)
public abstract class EntityImpostorLod
{
    @Shadow
    public abstract <T extends Entity> EntityRenderer<? super T> getRenderer(T entity);

    @Inject(method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V", at = @At("HEAD"), cancellable = true, require = 1)
    private void zalveno$renderImpostor(final Entity entity, final double dx, final double dy, final double dz, final float yawDegrees, final float partialTicks, final PoseStack poseStack, final MultiBufferSource bufferSource, final int packedLight, final CallbackInfo callback)
    {
        // Non-living entities, invisible ones, and any entity that rides or carries another keep
        // full rendering.
        if (!ZalveNoEngine.isWorldLoaded() || !ModConfig.CLIENT.entities.impostorLod.get() || !(entity instanceof LivingEntity living) || living.isInvisible() || living.isPassenger() || living.isVehicle())
        {
            return;
        }
        // The local player is never replaced, and other players are replaced only when the
        // player/NPC impostor option is on.
        if (entity instanceof Player && (entity == Minecraft.getInstance().player || !ModConfig.CLIENT.entities.playerNpcImpostorLod.get()))
        {
            return;
        }
        // Blazes are left to the blaze batch renderer when that option is on.
        if (entity instanceof Blaze && ModConfig.CLIENT.entities.blazeBatchRenderer.get())
        {
            return;
        }
        // dx, dy and dz are the offset passed to render, so their squared length is the squared
        // distance from the camera; an offset of (30, 0, 40) gives 2500, which is impostored at a
        // threshold of 48 (2304) but not at 64 (4096).
        final double distance = entity instanceof Player ? ModConfig.CLIENT.entities.playerNpcImpostorDistance.get() : ModConfig.CLIENT.entities.impostorDistance.get();
        final double distanceSq = dx * dx + dy * dy + dz * dz;
        if (distanceSq < distance * distance)
        {
            return;
        }
        try
        {
            final EntityRenderer<? super Entity> renderer = getRenderer(entity);
            if (renderer == null)
            {
                return;
            }
            final ResourceLocation texture = renderer.getTextureLocation(entity);
            if (texture == null)
            {
                return;
            }
            // Width and height are clamped to at least 0.3 and 0.6 blocks, so very small hitboxes
            // still give an impostor of at least that size.
            final float width = Math.max(0.3F, living.getBbWidth());
            final float height = Math.max(0.6F, living.getBbHeight());
            EntityImpostorBatchRenderer.INSTANCE.submit(texture, dx, dy, dz, width, height, packedLight);
            EntityPerformance.recordImpostor(0);
            // Cancelling only after submit means that an exception at any earlier step leaves the
            // vanilla render running.
            callback.cancel();
        }
        catch (final Throwable ignored)
        {
            // On failure the entity falls back to normal vanilla rendering.
        }
    }
}
