package dev.zalveno.zalveno.mixin;

import dev.zalveno.zalveno.engine.ZalveNoEngine;
import dev.zalveno.zalveno.optim.LightRevisionTracker;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Queues the client level's light checks for the tick's budgeted flush, and bumps the light
 * revision of each section whose check runs so the light caches see the change.
 */
@Mixin(LevelLightEngine.class)
public abstract class LightUpdateBatching {
    @Inject(method = "checkBlock(Lnet/minecraft/core/BlockPos;)V", at = @At("HEAD"), cancellable = true, require = 1)
    private void zalveno$batchLightCheck(BlockPos pos, CallbackInfo info) {
        if (!ZalveNoEngine.isWorldLoaded()) {
            return;
        }
        // The integrated server has a light engine of its own; only the client level's is batched.
        Minecraft minecraft = Minecraft.getInstance();
        // Identity check: only the instance owned by the client level's chunk source passes. The
        // server's engine and any other are left to vanilla.
        if (minecraft.level == null || (Object) this != minecraft.level.getChunkSource().getLightEngine()) {
            return;
        }
        ZalveNoEngine engine = ZalveNoEngine.get();
        if (engine != null && engine.light.shouldDefer(pos)) {
            // Cancelled here, the check does not run now, and no revision is bumped for it.
            info.cancel();
            return;
        }
        // >> 4 is a floor division by 16, so x = -1 is section -1 and x = 17 is section 1.
        LightRevisionTracker.bump(SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4));
    }
}
