/*
 * Caches the light colour looked up for each block entity position during block entity rendering.
 * A cached value is reused until the light revision of its section changes. Each entry packs that
 * revision into the high 32 bits of one long and the light value into the low 32 bits.
 */
package dev.zalveno.zalveno.mixin;

import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;
import dev.zalveno.zalveno.optim.LightRevisionTracker;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Memoizes light lookups performed while rendering block entities.
 */
@Mixin(BlockEntityRenderDispatcher.class)
public abstract class BlockEntityLightCache {

    /**
     * Keyed by packed block position, and emptied entirely once it holds more than 8192 entries.
     */
    @Unique
    private static final Long2LongOpenHashMap ZALVENO_LIGHT = new Long2LongOpenHashMap();

    @Redirect(
            method = "lambda$render$0",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/LevelRenderer;getLightColor(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;)I"),
            require = 0
    )
    private static int zalveno$cachedBlockEntityLight(Level level, BlockPos pos) {
        return zalveno$resolve(level, pos);
    }

    @Unique
    private static int zalveno$resolve(Level level, BlockPos pos) {
        if (!ZalveNoEngine.isWorldLoaded() || !ModConfig.CLIENT.entities.lightCache.get()) {
            return LevelRenderer.getLightColor(level, pos);
        }

        long key = pos.asLong();
        int revision = LightRevisionTracker.revision(SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4));
        // containsKey is checked first because get returns 0 for a missing key, which would pass
        // as a hit with light 0 whenever the revision is 0.
        if (ZALVENO_LIGHT.containsKey(key)) {
            long packed = ZALVENO_LIGHT.get(key);
            if ((int) (packed >>> 32) == revision) {
                return (int) packed;
            }
        }

        int light = LevelRenderer.getLightColor(level, pos);
        // The mask stops a negative light value from sign-extending over the revision bits; for
        // example, revision 3 and light 0x00F000F0 pack to 0x0000000300F000F0.
        ZALVENO_LIGHT.put(key, ((long) revision << 32) | (light & 0xFFFFFFFFL));
        if (ZALVENO_LIGHT.size() > 8192) {
            ZALVENO_LIGHT.clear();
        }
        return light;
    }
}
