/*
 * Lets config switch off the weather and cloud passes of the level render, and times those passes
 * when they run. Each HEAD hook cancels vanilla's method when its skip option is set; otherwise it
 * stores a start time that the RETURN hook turns into a phase duration. A cancelled call never
 * reaches the RETURN hook, so skipped passes record nothing. With no world, nothing is skipped.
 */
package dev.zalveno.zalveno.mixin;

import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;
import dev.zalveno.zalveno.optim.FramePhasePerformance;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips weather and cloud rendering when configured, and times them when they run. */
@Mixin(LevelRenderer.class)
public abstract class RenderToggles {
    /**
     * Start times written at the HEAD of each pass and read at its RETURN.
     */
    @Unique private long zalveno$weatherStart;
    @Unique private long zalveno$cloudsStart;

    static {
        ZalveNoEngine.MIXIN_RENDER_TOGGLES = true;
    }

    @Inject(method = "renderSnowAndRain(Lnet/minecraft/client/renderer/LightTexture;FDDD)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void zalveno$skipWeather(CallbackInfo info) {
        if (!ZalveNoEngine.isWorldLoaded()) {
            return;
        }
        // Read on every call, so changing the option takes effect on the next frame's weather
        // pass.
        if (ModConfig.CLIENT.render.skipWeather.get()) {
            info.cancel();
            return;
        }
        zalveno$weatherStart = System.nanoTime();
    }

    @Inject(method = "renderSnowAndRain(Lnet/minecraft/client/renderer/LightTexture;FDDD)V",
            at = @At("RETURN"), require = 1)
    private void zalveno$timeWeather(CallbackInfo info) {
        if (ZalveNoEngine.isWorldLoaded()) {
            FramePhasePerformance.recordWeather(System.nanoTime() - zalveno$weatherStart);
        }
    }

    @Inject(method = "renderClouds(Lcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;FDDD)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void zalveno$skipClouds(CallbackInfo info) {
        if (!ZalveNoEngine.isWorldLoaded()) {
            return;
        }
        // Same pattern as weather: when the option is set, the cancel stops the clouds from
        // drawing and from being timed.
        if (ModConfig.CLIENT.render.skipClouds.get()) {
            info.cancel();
            return;
        }
        zalveno$cloudsStart = System.nanoTime();
    }

    @Inject(method = "renderClouds(Lcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;FDDD)V",
            at = @At("RETURN"), require = 1)
    private void zalveno$timeClouds(CallbackInfo info) {
        if (ZalveNoEngine.isWorldLoaded()) {
            FramePhasePerformance.recordClouds(System.nanoTime() - zalveno$cloudsStart);
        }
    }
}
