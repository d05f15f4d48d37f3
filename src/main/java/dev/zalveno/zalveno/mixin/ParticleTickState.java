/*
 * Adds three per-particle values to every Particle through the ParticleTickStateAccess accessors:
 * a deferred-tick counter that starts at zero, a phase fixed at construction, and a cell key kept
 * as a long that starts at Long.MIN_VALUE.
 */
package dev.zalveno.zalveno.mixin;

import dev.zalveno.zalveno.optim.ParticleTickStateAccess;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Particle.class)
public abstract class ParticleTickState implements ParticleTickStateAccess {

    @Unique
    private int zalveno$deferredTicks;
    @Unique
    private final int zalveno$collisionPhase = System.identityHashCode(this);
    @Unique
    private long zalveno$knownAirCell = Long.MIN_VALUE;

    @Override
    public int zalveno$getDeferredTicks() {
        return zalveno$deferredTicks;
    }

    @Override
    public void zalveno$setDeferredTicks(final int value) {
        zalveno$deferredTicks = value;
    }

    @Override
    public int zalveno$getCollisionPhase() {
        return zalveno$collisionPhase;
    }

    @Override
    public long zalveno$getKnownAirCell() {
        return zalveno$knownAirCell;
    }

    @Override
    public void zalveno$setKnownAirCell(final long value) {
        zalveno$knownAirCell = value;
    }
}
