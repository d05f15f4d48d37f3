/*
 * Hooks display-entity rendering to skip displays beyond a configured distance from the player and
 * to time each render for profiling. One head hook may cancel the call, and another records a
 * start time in a field on the renderer. A return hook reads that time and reports it as
 * text-display time or other display time, but only while profiling is on.
 */
package dev.zalveno.zalveno.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;
import dev.zalveno.zalveno.optim.LobbyRenderPerformance;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.DisplayRenderer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DisplayRenderer.class)
public abstract class DisplayEntityLod {
    /**
     * Holds the start time of the render call in progress; it is written at the head and read at
     * the return of the same call on this renderer instance.
     */
    @Unique private long zalveno$renderStart;

    @Inject(method = "render(Lnet/minecraft/world/entity/Display;FFLcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void zalveno$cullFarDisplay(Display display, float yRot, float partialTick, PoseStack poseStack,
                                          MultiBufferSource bufferSource,
                                          int packedLight, CallbackInfo ci) {
        if (!ZalveNoEngine.isWorldLoaded()) {
            return;
        }
        double farLimit = ModConfig.CLIENT.entities.displayEntityDistance.get();
        // A limit of zero or less turns the distance cull off.
        if (farLimit <= 0) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        // Squared distance from the display to the player entity rather than the camera; a limit
        // of 64 cancels displays whose distanceSq exceeds 4096.
        double distanceSq = display.distanceToSqr(player);
        if (distanceSq > farLimit * farLimit) {
            ci.cancel();
        }
    }

    @Inject(method = "render(Lnet/minecraft/world/entity/Display;FFLcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"), require = 1)
    private void zalveno$beginDisplay(CallbackInfo ci) {
        // The start time is recorded on every call, even with profiling off, so the return hook
        // always reads a value from the current call.
        zalveno$renderStart = System.nanoTime();
    }

    @Inject(method = "render(Lnet/minecraft/world/entity/Display;FFLcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("RETURN"), require = 1)
    private void zalveno$timeDisplay(Display display, float yRot, float partialTick, PoseStack poseStack,
                                     MultiBufferSource bufferSource, int packedLight, CallbackInfo ci) {
        if (!LobbyRenderPerformance.isProfiling()) {
            return;
        }
        long nanos = System.nanoTime() - zalveno$renderStart;
        // Text displays are reported apart from all other display types.
        if (display.getType() == EntityType.TEXT_DISPLAY) {
            LobbyRenderPerformance.text(nanos);
        } else {
            LobbyRenderPerformance.display(nanos);
        }
    }
}
