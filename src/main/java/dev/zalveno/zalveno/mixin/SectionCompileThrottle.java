/*
 * Cancels LevelRenderer's whole compileSections pass for a frame whenever the engine's rebuild
 * manager reports that it should skip, judged from the last measured frame time in milliseconds.
 * Before a world is loaded, or while no engine exists, the pass always runs.
 */
package dev.zalveno.zalveno.mixin;

import dev.zalveno.zalveno.engine.ZalveNoEngine;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class SectionCompileThrottle {

    static {
        ZalveNoEngine.MIXIN_SECTION_COMPILE = true;
    }

    @Inject(method = "compileSections(Lnet/minecraft/client/Camera;)V", at = @At("HEAD"), cancellable = true)
    private void zalveno$throttleCompile(final Camera camera, final CallbackInfo ci) {
        if (!ZalveNoEngine.isWorldLoaded()) {
            return;
        }

        final ZalveNoEngine engine = ZalveNoEngine.get();
        if (engine == null) {
            return;
        }

        if (engine.rebuilds.shouldSkipCompile(engine.stats.lastFrameMs)) {
            ci.cancel();
        }
    }
}
