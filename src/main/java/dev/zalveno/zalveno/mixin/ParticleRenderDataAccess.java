/*
 * Getters for a Particle's previous and current position, colour, alpha and previous and current
 * roll, plus an invoker for its protected getLightColor, so renderers outside the class can read
 * these values.
 */
package dev.zalveno.zalveno.mixin;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Read-only particle state used to mirror vanilla CPU render payloads on the GPU. */
@Mixin(Particle.class)
public interface ParticleRenderDataAccess {
    @Accessor("xo") double zalveno$getOldX();
    @Accessor("yo") double zalveno$getOldY();
    @Accessor("zo") double zalveno$getOldZ();
    @Accessor("x") double zalveno$getX();
    @Accessor("y") double zalveno$getY();
    @Accessor("z") double zalveno$getZ();
    @Accessor("rCol") float zalveno$getRed();
    @Accessor("gCol") float zalveno$getGreen();
    @Accessor("bCol") float zalveno$getBlue();
    @Accessor("alpha") float zalveno$getAlpha();
    @Accessor("roll") float zalveno$getRoll();
    @Accessor("oRoll") float zalveno$getOldRoll();
    /**
     * Calls the overwritten getLightColor, so with the fast renderer it returns the per-block
     * cached value.
     */
    @Invoker("getLightColor") int zalveno$getLightColor(float partialTicks);
}
