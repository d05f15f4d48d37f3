/*
 * Caches the packed light value that the dispatcher computes for each entity, keyed by entity type
 * and block position and tagged with the light revision of the chunk section that holds it. The
 * return hook stores each computed value. On a later call, the head hook returns the stored value
 * without running vanilla code if the section's revision from LightRevisionTracker still matches;
 * otherwise vanilla recomputes, and the return hook overwrites the entry. Entities on fire bypass
 * both hooks.
 */
package dev.zalveno.zalveno.mixin;

import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;
import dev.zalveno.zalveno.optim.LightRevisionTracker;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderDispatcher.class)
public abstract class EntityLightCache
{
    /**
     * Maps an entity type's registry id to a map from a BlockPos.asLong cell to a long whose high
     * 32 bits are the revision and whose low 32 bits are the packed light.
     */
    @Unique
    private final Int2ObjectOpenHashMap<Long2LongOpenHashMap> zalveno$lightByType = new Int2ObjectOpenHashMap<>();

    @Inject(method = "getPackedLightCoords(Lnet/minecraft/world/entity/Entity;F)I", at = @At("HEAD"), cancellable = true, require = 1)
    private void zalveno$readCachedLight(final Entity entity, final float partialTicks, final CallbackInfoReturnable<Integer> callback)
    {
        if (!ZalveNoEngine.isWorldLoaded() || !ModConfig.CLIENT.entities.lightCache.get() || entity.isOnFire())
        {
            return;
        }
        // Blazes handled by the batch renderer are measured from the local player's eye: only
        // those at or beyond the batch distance take the fixed return below, and nearer ones fall
        // through to the normal cache lookup.
        if (entity instanceof Blaze && ModConfig.CLIENT.entities.blazeBatchRenderer.get() && Minecraft.getInstance().player != null)
        {
            final Vec3 eye = Minecraft.getInstance().player.getEyePosition();
            final double dx = entity.getX() - eye.x;
            final double dy = entity.getY() - eye.y;
            final double dz = entity.getZ() - eye.z;
            final double batchDistance = ModConfig.CLIENT.entities.blazeBatchDistance.get();
            if (dx * dx + dy * dy + dz * dz >= batchDistance * batchDistance)
            {
                // Blazes beyond the batch distance get full-bright light.
                callback.setReturnValue(15728880);
                return;
            }
        }
        final int typeId = BuiltInRegistries.ENTITY_TYPE.getId(entity.getType());
        final Long2LongOpenHashMap cache = zalveno$lightByType.get(typeId);
        // No map exists until the return hook has stored a value for this type, so the first call
        // for each type always runs vanilla.
        if (cache == null)
        {
            return;
        }
        final long cell = BlockPos.asLong(entity.getBlockX(), entity.getBlockY(), entity.getBlockZ());
        if (cache.containsKey(cell))
        {
            final long value = cache.get(cell);
            final int revision = LightRevisionTracker.revision(SectionPos.asLong(entity.getBlockX() >> 4, entity.getBlockY() >> 4, entity.getBlockZ() >> 4));
            // A changed revision marks the entry as out of date, so it is ignored and vanilla
            // recomputes; the return hook then replaces it.
            if ((int) (value >>> 32) == revision)
            {
                callback.setReturnValue((int) value);
            }
        }
    }

    @Inject(method = "getPackedLightCoords(Lnet/minecraft/world/entity/Entity;F)I", at = @At("RETURN"), require = 1)
    private void zalveno$storeCachedLight(final Entity entity, final float partialTicks, final CallbackInfoReturnable<Integer> callback)
    {
        if (!ZalveNoEngine.isWorldLoaded() || !ModConfig.CLIENT.entities.lightCache.get() || entity.isOnFire())
        {
            return;
        }
        final int typeId = BuiltInRegistries.ENTITY_TYPE.getId(entity.getType());
        final Long2LongOpenHashMap cache = zalveno$lightByType.computeIfAbsent(typeId, ignored -> new Long2LongOpenHashMap());
        final long cell = BlockPos.asLong(entity.getBlockX(), entity.getBlockY(), entity.getBlockZ());
        final int revision = LightRevisionTracker.revision(SectionPos.asLong(entity.getBlockX() >> 4, entity.getBlockY() >> 4, entity.getBlockZ() >> 4));
        // Revision 3 and light 0x00F000F0 pack to 0x0000000300F000F0; masking with 0xFFFFFFFFL
        // stops a negative int return from sign-extending into the revision bits.
        cache.put(cell, ((long) revision << 32) | (callback.getReturnValue() & 0xFFFFFFFFL));
        if (cache.size() > 4096)
        {
            // Keep the cache bounded with a full flush.
            cache.clear();
        }
    }
}
