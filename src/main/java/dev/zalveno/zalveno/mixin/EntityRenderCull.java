/*
 * Hooks the entity render dispatcher at three points. At the visibility test, the engine's budget
 * can veto an entity. Around each draw, the entity is published to EntityRenderContext for the
 * layer and shadow culls and the draw is timed. At the shadow call, the shadow is skipped or
 * timed. The static block and the INJ flag record on the engine that this mixin was applied and
 * that its visibility hook was reached.
 */
package dev.zalveno.zalveno.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.zalveno.zalveno.client.EntityRenderContext;
import dev.zalveno.zalveno.engine.ZalveNoEngine;
import dev.zalveno.zalveno.optim.EntityPerformance;
import dev.zalveno.zalveno.optim.FramePhasePerformance;
import dev.zalveno.zalveno.optim.LobbyRenderPerformance;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelReader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Asks the entity budget before vanilla renders an entity, marks the entity being drawn for the
 * layer and shadow culls, and times the draw.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderCull {
    /**
     * Start time of the dispatcher draw in progress. It is written at the HEAD of render and read
     * at its RETURN, so it holds only the latest begin for this dispatcher instance.
     */
    @Unique private long zalveno$renderStart;

    static {
        // Set as the class initialises, marking on the engine that this mixin is present.
        // INJ_ENTITY_CULL below marks that the hook actually ran.
        ZalveNoEngine.MIXIN_ENTITY_CULL = true;
    }

    /**
     * Shadow of vanilla's private shadow renderer, so the redirect below can still call the
     * original. The body never runs, because Mixin binds calls to the target's own method.
     */
    @Shadow
    private static void renderShadow(PoseStack poseStack, MultiBufferSource buffer, Entity entity, float weight,
                                     float partialTicks, LevelReader level, float size) {
        throw new AssertionError();
    }

    /**
     * The flag is set before the world check, so it shows the hook was reached even with no world.
     * The budget call is timed into the entity culling phase whether it accepts or refuses.
     */
    @Inject(method = "shouldRender(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/client/renderer/culling/Frustum;DDD)Z",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void zalveno$cullEntity(Entity entity, Frustum frustum, double camX, double camY, double camZ,
                                    CallbackInfoReturnable<Boolean> info) {
        ZalveNoEngine.INJ_ENTITY_CULL = true;
        if (!ZalveNoEngine.isWorldLoaded()) {
            return;
        }
        ZalveNoEngine engine = ZalveNoEngine.get();
        if (engine == null) {
            return;
        }
        long start = System.nanoTime();
        boolean render = engine.budget.shouldRenderEntity(entity, camX, camY, camZ);
        FramePhasePerformance.recordEntityCulling(System.nanoTime() - start);
        // Only a refusal replaces vanilla's answer; an accepted entity still goes through
        // vanilla's own frustum test.
        if (!render) {
            // Setting a return value on this cancellable hook returns false at once, skipping
            // vanilla's frustum test, so the entity is not drawn this frame.
            info.setReturnValue(false);
        }
    }

    /**
     * Runs before vanilla builds the entity's model, so the context is in place when the layer and
     * shadow redirects consult it during this same call. With no world, nothing is marked.
     */
    @Inject(method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"), require = 1)
    private void zalveno$beginEntity(Entity entity, double x, double y, double z, float entityYaw, float partialTicks,
                                     PoseStack poseStack, MultiBufferSource buffers, int packedLight, CallbackInfo info) {
        if (!ZalveNoEngine.isWorldLoaded()) {
            return;
        }
        zalveno$renderStart = System.nanoTime();
        EntityRenderContext.begin(entity, x, y, z);
    }

    @Inject(method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("RETURN"), require = 1)
    private void zalveno$endEntity(Entity entity, double x, double y, double z, float entityYaw, float partialTicks,
                                   PoseStack poseStack, MultiBufferSource buffers, int packedLight, CallbackInfo info) {
        // Cleared before the world check, so it runs even when begin was skipped because no world
        // was loaded.
        EntityRenderContext.end();
        if (ZalveNoEngine.isWorldLoaded()) {
            // Covers the whole dispatcher draw, including the layers and the shadow timed
            // separately inside it.
            long nanos = System.nanoTime() - zalveno$renderStart;
            EntityPerformance.recordDispatcher(nanos);
            // The lobby breakdown records only while profiling; armour stands are tested first,
            // and any other entity that is a Player goes to the player bucket.
            if (LobbyRenderPerformance.isProfiling() && entity.getType() == EntityType.ARMOR_STAND) {
                LobbyRenderPerformance.armorStand(nanos);
            } else if (LobbyRenderPerformance.isProfiling() && entity instanceof Player) {
                LobbyRenderPerformance.player(nanos);
            }
        }
    }

    /**
     * Takes the place of vanilla's shadow call with the same arguments. When the current entity's
     * context refuses, the shadow is dropped; only shadows actually drawn are timed.
     */
    @Redirect(method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/EntityRenderDispatcher;renderShadow(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/entity/Entity;FFLnet/minecraft/world/level/LevelReader;F)V"),
            require = 1)
    private void zalveno$cullShadow(PoseStack poseStack, MultiBufferSource buffer, Entity entity, float weight,
                                    float partialTicks, LevelReader level, float size) {
        if (!EntityRenderContext.shouldRenderShadow(entity)) {
            return;
        }
        long start = System.nanoTime();
        renderShadow(poseStack, buffer, entity, weight, partialTicks, level, size);
        EntityPerformance.recordShadow(System.nanoTime() - start);
    }
}
