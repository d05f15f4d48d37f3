/*
 * Mixin invokers that expose SingleQuadParticle's protected getU0, getU1, getV0 and getV1, letting
 * code outside the class read a quad's texture bounds.
 */
package dev.zalveno.zalveno.mixin;

import net.minecraft.client.particle.SingleQuadParticle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(SingleQuadParticle.class)
public interface SingleQuadParticleDataAccess {
    @Invoker("getU0")
    float zalveno$getU0();

    @Invoker("getU1")
    float zalveno$getU1();

    @Invoker("getV0")
    float zalveno$getV0();

    @Invoker("getV1")
    float zalveno$getV1();
}
