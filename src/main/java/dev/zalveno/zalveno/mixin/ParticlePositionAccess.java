/*
 * Exposes Particle's current x, y and z to code outside the class, such as the fast frustum test
 * in the render overwrite.
 */
package dev.zalveno.zalveno.mixin;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Vanilla Particle#x/y/z are the current particle position.
@Mixin(Particle.class)
public interface ParticlePositionAccess {
    @Accessor("x") double zalveno$getX();
    @Accessor("y") double zalveno$getY();
    @Accessor("z") double zalveno$getZ();
}
