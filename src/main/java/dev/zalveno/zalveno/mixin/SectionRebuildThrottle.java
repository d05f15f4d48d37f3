/*
 * Runs at the head of the four-argument setSectionDirty and lets the engine defer non-forced dirty
 * marks by cancelling them. The first call also registers this renderer's three-argument overload
 * as the engine's flusher, through which deferred marks can later be replayed.
 */
package dev.zalveno.zalveno.mixin;

import dev.zalveno.zalveno.engine.ZalveNoEngine;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class SectionRebuildThrottle {

    static {
        ZalveNoEngine.MIXIN_SECTION_THROTTLE = true;
    }

    /**
     * Shadowed only so that a method reference to it can serve as the flusher.
     */
    @Shadow
    public abstract void setSectionDirty(int x, int y, int z);

    @Inject(method = "setSectionDirty(IIIZ)V", at = @At("HEAD"), cancellable = true)
    private void zalveno$deferRebuild(final int x,
                                        final int y,
                                        final int z,
                                        final boolean force,
                                        final CallbackInfo ci) {
        if (!ZalveNoEngine.isWorldLoaded()) {
            return;
        }

        final ZalveNoEngine engine = ZalveNoEngine.get();
        if (engine == null) {
            return;
        }

        if (!engine.rebuilds.hasFlusher()) {
            // Bound to this renderer instance; once a flusher exists it is kept, so later calls
            // never replace it.
            engine.rebuilds.setFlusher(this::setSectionDirty);
        }

        // A forced mark is never deferred: the replay goes through the non-forced overload, which
        // would lose the immediate rebuild.
        if (!force && engine.rebuilds.shouldDefer(x, y, z)) {
            ci.cancel();
        }
    }
}
