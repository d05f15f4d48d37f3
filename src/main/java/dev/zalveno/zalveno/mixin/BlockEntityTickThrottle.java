package dev.zalveno.zalveno.mixin;

import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;

import java.util.function.Consumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Throttles block entity rendering for performance.
 */
@Mixin(LevelRenderer.class)
public abstract class BlockEntityTickThrottle {

    static {
        // Runs when the mixin class loads, which marks that this injection was applied.
        ZalveNoEngine.MIXIN_BE_TICK = true;
    }

    /** Moves each frame, so every block entity gets its turn once per interval. */
    @Unique
    private static int zalveno$phase;

    @ModifyVariable(method = "iterateVisibleBlockEntities(Ljava/util/function/Consumer;)V",
                    at = @At("HEAD"), argsOnly = true)
    private Consumer<BlockEntity> zalveno$throttleBlockEntities(
            Consumer<BlockEntity> original) {
        if (!ZalveNoEngine.isWorldLoaded()) {
            return original;
        }

        final int interval = ModConfig.CLIENT.chunkBuild.blockEntityTickInterval.get();
        if (interval <= 1) {
            return original;
        }

        ZalveNoEngine engine = ZalveNoEngine.get();
        final int effectiveInterval;
        // On frames slower than about 60 FPS the interval doubles, capped at 20. Interval 8
        // becomes 16, and interval 15 becomes 20.
        if (engine != null && engine.stats.lastFrameMs > 16.0) {
            effectiveInterval = Math.min(interval * 2, 20);
        } else {
            effectiveInterval = interval;
        }

        // A new counter is made for each iteration, starting one step further each frame, so a
        // different share of the block entities is picked every frame.
        int[] counter = {zalveno$phase++ % effectiveInterval};

        return blockEntity -> {
            if (counter[0]++ % effectiveInterval == 0) {
                original.accept(blockEntity);
            }
        };
    }
}
