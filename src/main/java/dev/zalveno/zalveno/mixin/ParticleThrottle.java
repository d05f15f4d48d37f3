/*
 * Gates particle creation on the engine's budget, judged from the particle's position and the
 * camera's. A refused particle makes createParticle return null before vanilla builds anything. An
 * admitted one pushes a mark on ParticleAdmissionState, which the RETURN hook pops, so code
 * running during creation can see that the budget already passed it.
 */
package dev.zalveno.zalveno.mixin;

import dev.zalveno.zalveno.client.VanillaBridge;
import dev.zalveno.zalveno.engine.ZalveNoEngine;
import dev.zalveno.zalveno.optim.ParticleAdmissionState;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Refuses particles the budget rejects before they are made; admitted ones skip ParticleCounter's second check. */
@Mixin(ParticleEngine.class)
public abstract class ParticleThrottle {
    /** Pushes made at HEAD that RETURN still has to pop. */
    @Unique private int zalveno$prechecked;

    static {
        ZalveNoEngine.MIXIN_PARTICLE = true;
    }

    @Inject(method = "createParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)Lnet/minecraft/client/particle/Particle;",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void zalveno$throttleParticle(ParticleOptions options, double x, double y, double z,
                                          double xd, double yd, double zd, CallbackInfoReturnable<Particle> info) {
        // The flag is set before any check, so it shows the hook ran even with no world.
        ZalveNoEngine.INJ_PARTICLE_THROTTLE = true;
        if (!ZalveNoEngine.isWorldLoaded()) {
            return;
        }
        ZalveNoEngine engine = ZalveNoEngine.get();
        Camera camera = VanillaBridge.mainCamera(Minecraft.getInstance());
        // With no engine or no camera, vanilla creates the particle unchecked and nothing is
        // pushed.
        if (engine == null || camera == null) {
            return;
        }
        Vec3 cameraPosition = camera.getPosition();
        if (!engine.budget.shouldCreateParticle(x, y, z, cameraPosition.x, cameraPosition.y, cameraPosition.z)) {
            // A cancelled call returns here and never reaches the RETURN hook, which is why no
            // push is made on this path.
            info.setReturnValue(null);
            return;
        }
        ParticleAdmissionState.pushPrechecked();
        // The counter lets the RETURN hook pop only for calls that pushed. A call let through
        // without a check leaves it at 0, and its pop is skipped.
        zalveno$prechecked++;
    }

    @Inject(method = "createParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)Lnet/minecraft/client/particle/Particle;",
            at = @At("RETURN"), require = 1)
    private void zalveno$endPrecheck(CallbackInfoReturnable<Particle> info) {
        if (zalveno$prechecked > 0) {
            zalveno$prechecked--;
            ParticleAdmissionState.popPrechecked();
        }
    }
}
