/*
 * Keeps entity name tags from being shown or drawn while the item-frame mesh cache is capturing,
 * or when the entity is farther from the main camera than the configured name-tag distance. Both
 * the shouldShowName check and the renderNameTag call apply the same two tests, so a caller that
 * skips the first is still stopped by the second. A draw that goes ahead records its start time in
 * a per-renderer field, and the RETURN hook turns that into elapsed nanoseconds for the lobby
 * profiler when profiling is on.
 */
package dev.zalveno.zalveno.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.zalveno.zalveno.client.StaticItemFrameMeshCache;
import dev.zalveno.zalveno.client.VanillaBridge;
import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;
import dev.zalveno.zalveno.optim.LobbyRenderPerformance;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Handles entity-name distance before item-frame layer construction and backstops render-time calls.
 */
@Mixin(EntityRenderer.class)
public abstract class NameTagCull {
    /**
     * Start time of the current name-tag draw, written at the HEAD of renderNameTag and read at
     * its RETURN; a cancelled draw leaves it unchanged.
     */
    @Unique private long zalveno$nameTagStart;

    static {
        // Runs once when the mixin class loads and raises the engine's name-tag mixin flag.
        ZalveNoEngine.MIXIN_NAMETAG = true;
    }

    /**
     * Returning false makes vanilla treat the name as hidden. Capture is checked first, so during
     * capture a name is refused whatever its distance.
     */
    @Inject(method = "shouldShowName(Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void zalveno$rejectNameTagEarly(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        if (StaticItemFrameMeshCache.isCapturing()) {
            cir.setReturnValue(false);
            return;
        }
        if (tooFar(entity)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Backstop for render-time calls that reach renderNameTag without going through
     * shouldShowName; cancelling at HEAD skips all of vanilla's drawing.
     */
    @Inject(method = "renderNameTag(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/network/chat/Component;"
            + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IF)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void zalveno$cullNameTag(Entity entity, Component displayName, PoseStack poseStack,
                                       MultiBufferSource bufferSource, int packedLight, float partialTickTime,
                                       CallbackInfo ci) {
        if (StaticItemFrameMeshCache.isCapturing()) {
            ci.cancel();
            return;
        }
        if (tooFar(entity)) {
            ci.cancel();
            return;
        }
        // Only reached for a tag that will actually be drawn.
        zalveno$nameTagStart = System.nanoTime();
    }

    /**
     * Runs when renderNameTag returns normally and reports how long the draw took.
     */
    @Inject(method = "renderNameTag(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/network/chat/Component;"
            + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IF)V",
            at = @At("RETURN"), require = 1)
    private void zalveno$timeNameTag(CallbackInfo ci) {
        // The nanoTime difference is only computed while the profiler is sampling.
        if (LobbyRenderPerformance.isProfiling()) {
            LobbyRenderPerformance.nameTag(System.nanoTime() - zalveno$nameTagStart);
        }
    }

    /**
     * Any missing input keeps the tag: no loaded world, a configured distance of zero or less, or
     * no camera all return false. Squared distances are compared, so no square root is taken. With
     * a limit of 64 the threshold is 4096, and an entity 70 blocks away (4900) is culled. An
     * entity at exactly 64 blocks is not culled, because the test is strictly greater.
     */
    private static boolean tooFar(Entity entity) {
        if (!ZalveNoEngine.isWorldLoaded()) {
            return false;
        }
        double maximumDistance = ModConfig.CLIENT.entities.nameTagDistance.get();
        if (maximumDistance <= 0.0) {
            return false;
        }
        Camera camera = VanillaBridge.mainCamera(Minecraft.getInstance());
        if (camera == null) {
            return false;
        }
        Vec3 position = camera.getPosition();
        return entity.distanceToSqr(position.x, position.y, position.z)
                > maximumDistance * maximumDistance;
    }
}
