/*
 * Times each entity tick with nanoTime readings taken at the start and end of tick(), passing the
 * elapsed nanoseconds to EntityPerformance when client tick profiling is enabled.
 */
package dev.zalveno.zalveno.mixin;

import dev.zalveno.zalveno.optim.EntityPerformance;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityClientTickProfiler
{
    /**
     * Start time of the tick in progress; zero means no measurement was started, so the end hook
     * records nothing.
     */
    @Unique
    private long zalveno$tickStartedAt;

    @Inject(method = "tick()V", at = @At("HEAD"), require = 1)
    private void zalveno$startTickProfile(final CallbackInfo callback)
    {
        if (EntityPerformance.profileClientEntityTicks())
        {
            zalveno$tickStartedAt = System.nanoTime();
        }
    }

    @Inject(method = "tick()V", at = @At("TAIL"), require = 1)
    private void zalveno$endTickProfile(final CallbackInfo callback)
    {
        if (zalveno$tickStartedAt != 0)
        {
            EntityPerformance.recordClientEntityTick(System.nanoTime() - zalveno$tickStartedAt);
            // Resetting here keeps a later tick, begun while profiling is off, from being timed
            // against this old start.
            zalveno$tickStartedAt = 0;
        }
    }
}
