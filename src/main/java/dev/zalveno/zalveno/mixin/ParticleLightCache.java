/*
 * Replaces Particle.getLightColor. Without the fast renderer it looks up the light on every call
 * and returns 0 when the chunk is not loaded. With the fast renderer, each particle keeps the
 * packed block position and light value of its last lookup and reuses that value until it moves
 * into a different block. A light change inside the same block is therefore only seen after the
 * particle changes block.
 */
package dev.zalveno.zalveno.mixin;

import dev.zalveno.zalveno.config.ModConfig;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/** Reuses particle light samples within each block. */
@Mixin(Particle.class)
public abstract class ParticleLightCache {
    @Shadow protected ClientLevel level;
    @Shadow protected double x;
    @Shadow protected double y;
    @Shadow protected double z;
    /**
     * Packed block position of the cached sample. It starts at Long.MIN_VALUE, which marks that no
     * sample has been taken yet.
     */
    @Unique private long zalveno$lightPosition = Long.MIN_VALUE;
    @Unique private int zalveno$lightValue;
    /**
     * One mutable position per thread, so a lookup does not allocate.
     */
    @Unique private static final ThreadLocal<BlockPos.MutableBlockPos> ZALVENO_LIGHT_POS = ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

    /**
     * @reason With the fast renderer, the light sample is cached per block
     * position; otherwise the lookup matches vanilla.
     */
    @Overwrite
    protected int getLightColor(float partialTicks) {
        if (!ModConfig.CLIENT.particles.fastRenderer.get()) {
            BlockPos blockPos = BlockPos.containing(this.x, this.y, this.z);
            return this.level.hasChunkAt(blockPos) ? LevelRenderer.getLightColor(
                    this.level, blockPos) : 0;
        }
        // Flooring matches BlockPos.containing; for example x = -0.5 gives block -1.
        int blockX = Mth.floor(this.x);
        int blockY = Mth.floor(this.y);
        int blockZ = Mth.floor(this.z);
        long position = BlockPos.asLong(blockX, blockY, blockZ);
        // The lookup runs only when the packed key differs from the cached one.
        if (position != this.zalveno$lightPosition) {
            BlockPos.MutableBlockPos blockPos = ZALVENO_LIGHT_POS.get();
            blockPos.set(blockX, blockY, blockZ);
            this.zalveno$lightValue = this.level.hasChunkAt(blockPos)
                    ? LevelRenderer.getLightColor(this.level, blockPos) : 0;
            this.zalveno$lightPosition = position;
        }
        return this.zalveno$lightValue;
    }
}
