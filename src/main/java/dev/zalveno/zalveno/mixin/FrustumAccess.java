/*
 * Exposes Frustum's cubeInFrustum box test under a prefixed name, so callers can test an
 * axis-aligned box against the frustum.
 */
package dev.zalveno.zalveno.mixin;

import net.minecraft.client.renderer.culling.Frustum;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Frustum.class)
public interface FrustumAccess
{
    @Invoker("cubeInFrustum")
    boolean zalveno$testAabb(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
}
