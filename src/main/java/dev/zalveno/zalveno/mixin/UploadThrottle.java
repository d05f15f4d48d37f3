/*
 * Replaces the full drain of the toUpload queue with a bounded one: each call runs at most a
 * budget of queued tasks and leaves the rest for later calls. The budget is maxUploadsPerFrame,
 * scaled down when the last frame was slow.
 */
package dev.zalveno.zalveno.mixin;

import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;

import java.util.Queue;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SectionRenderDispatcher.class)
public abstract class UploadThrottle {

    static {
        ZalveNoEngine.MIXIN_UPLOAD_THROTTLE = true;
    }

    @Shadow
    @Final
    private Queue<Runnable> toUpload;

    @Inject(method = "uploadAllPendingUploads()V", at = @At("HEAD"), cancellable = true)
    private void zalveno$throttleUploads(final CallbackInfo ci) {
        if (!ZalveNoEngine.isWorldLoaded()) {
            return;
        }

        final int limit = ModConfig.CLIENT.render.maxUploadsPerFrame.get();
        if (limit <= 0) {
            return;
        }

        final ZalveNoEngine engine = ZalveNoEngine.get();
        final double frameMs = engine == null ? 4.0 : engine.stats.lastFrameMs;
        // Scale is 4 ms divided by the frame time, clamped between 0.25 and 1: with limit 20, an 8
        // ms frame gives 10 uploads, a 32 ms frame clamps to 5, and a missing engine counts as 4
        // ms; the budget never drops below 4.
        final double scale = Math.max(0.25, Math.min(1.0, 4.0 / Math.max(1.0, frameMs)));
        final int budget = (int) Math.max(4, limit * scale);

        int done = 0;
        Runnable runnable;
        while (done < budget && (runnable = this.toUpload.poll()) != null) {
            try {
                runnable.run();
            } catch (final Throwable ignored) {
            }
            done++;
        }

        ci.cancel();
    }
}
