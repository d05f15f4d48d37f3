/*
 * Runs at the head of each asynchronous section rebuild and lets the engine's compile checker
 * cancel it. Only sections whose compiled state is still UNCOMPILED are checked, so sections that
 * are already built rebuild as normal. SKIP_INVISIBLE and SKIP_BUDGET hand the section to the
 * matching deferral method and cancel the rebuild, and any other result lets it proceed.
 */
package dev.zalveno.zalveno.mixin;

import dev.zalveno.zalveno.engine.ZalveNoEngine;

import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.renderer.chunk.SectionRenderDispatcher$RenderSection")
public abstract class SectionCompileFilter {

    static {
        // Raised when this static initializer runs, so the engine can see that this hook is in
        // place.
        ZalveNoEngine.MIXIN_SECTION_FILTER = true;
    }

    @Shadow
    public abstract BlockPos getOrigin();

    @Shadow
    public abstract SectionRenderDispatcher.CompiledSection getCompiled();

    @Inject(method = "rebuildSectionAsync(Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher;Lnet/minecraft/client/renderer/chunk/RenderRegionCache;)V", at = @At("HEAD"), cancellable = true)
    private void zalveno$filterCompile(final SectionRenderDispatcher dispatcher,
                                         final RenderRegionCache cache,
                                         final CallbackInfo ci) {
        if (!ZalveNoEngine.isWorldLoaded()) {
            return;
        }

        final ZalveNoEngine engine = ZalveNoEngine.get();
        if (engine == null) {
            return;
        }

        if (this.getCompiled() != SectionRenderDispatcher.CompiledSection.UNCOMPILED) {
            return;
        }

        final BlockPos origin = this.getOrigin();
        if (origin == null) {
            return;
        }

        // An arithmetic shift floors toward negative infinity, so block origin -16 maps to section
        // -1 and block origin 32 maps to section 2.
        final int sx = origin.getX() >> 4;
        final int sy = origin.getY() >> 4;
        final int sz = origin.getZ() >> 4;

        switch (engine.compiles.check(sx, sy, sz)) {
            case SKIP_INVISIBLE -> {
                engine.compiles.deferInvisible(this, sx, sy, sz);
                ci.cancel();
            }
            // Unlike the invisible case, the budget deferral records only the section, not its
            // coordinates.
            case SKIP_BUDGET -> {
                engine.compiles.deferBudget(this);
                ci.cancel();
            }
            default -> { }
        }
    }
}
