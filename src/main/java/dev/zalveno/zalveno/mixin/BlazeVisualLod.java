/*
 * Replaces the particle call in a blaze's per-tick update so that far smoke can be dropped or
 * thinned. When the behind-camera cull is on, smoke more than 8 blocks from the player's eyes that
 * lies behind the view direction is skipped. Otherwise, smoke beyond the LOD distance is emitted
 * only on some ticks, and all other smoke goes to the level unchanged.
 */
package dev.zalveno.zalveno.mixin;

import dev.zalveno.zalveno.client.VanillaBridge;
import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(Blaze.class)
public abstract class BlazeVisualLod {

    @Redirect(method = "aiStep()V", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"), require = 1)
    private void zalveno$thinFarSmoke(Level level, ParticleOptions particle,
                                        double x, double y, double z, double xa, double ya, double za) {
        if (!ZalveNoEngine.isWorldLoaded()) {
            level.addParticle(particle, x, y, z, xa, ya, za);
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Without a local player there is nothing to measure from, so the particle is emitted as
        // usual.
        if (minecraft.player == null) {
            level.addParticle(particle, x, y, z, xa, ya, za);
            return;
        }
        double dx = x - minecraft.player.getX();
        double dy = y - minecraft.player.getEyeY();
        double dz = z - minecraft.player.getZ();
        double distanceSq = dx * dx + dy * dy + dz * dz;
        // Smoke within 8 blocks (64 squared) is never culled this way.
        if (ModConfig.CLIENT.particles.blazeSmokeBehindCameraCull.get() && distanceSq > 64.0) {
            double[] view = VanillaBridge.viewVector(minecraft);
            // A negative dot product between the eye-to-particle offset and the view vector puts
            // the particle behind the viewer; a null vector skips this cull.
            if (view != null && dx * view[0] + dy * view[1] + dz * view[2] < 0) {
                return;
            }
        }
        if (!ModConfig.CLIENT.particles.blazeSmokeLod.get()) {
            level.addParticle(particle, x, y, z, xa, ya, za);
            return;
        }
        double distance = ModConfig.CLIENT.particles.blazeSmokeDistance.get();
        if (distanceSq <= distance * distance) {
            level.addParticle(particle, x, y, z, xa, ya, za);
            return;
        }
        Blaze blaze = (Blaze) (Object) this;
        int interval = ModConfig.CLIENT.particles.blazeSmokeInterval.get();
        // Adding the entity id staggers blazes across ticks. With interval 4, a blaze of id 10
        // emits on ticks 2, 6, 10 and so on, one tick in four. The interval must be at least 1,
        // because floorMod by zero throws.
        if (Math.floorMod(blaze.getId() + blaze.tickCount, interval) == 0) {
            level.addParticle(particle, x, y, z, xa, ya, za);
        }
    }
}
