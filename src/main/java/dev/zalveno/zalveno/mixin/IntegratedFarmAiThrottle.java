/*
 * Skips Mob.serverAiStep on some ticks for mobs far from their nearest player. The skip interval
 * grows with distance, and each skip is counted in FarmSimulationPerformance.
 */
package dev.zalveno.zalveno.mixin;

import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.optim.FarmSimulationPerformance;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.FMLEnvironment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Throttles the server-side AI of distant mobs when running on the physical client's
 * integrated server.
 */
@Mixin(Mob.class)
public abstract class IntegratedFarmAiThrottle
{
    @Inject(method = "serverAiStep()V", at = @At("HEAD"), cancellable = true, require = 1)
    private void zalveno$throttleIntegratedFarmAi(final CallbackInfo callback)
    {
        // Both this dist check and the isClientSide check below must pass, which limits throttling
        // to a server-side level running inside a client.
        if (!FMLEnvironment.dist.isClient() || !ModConfig.CLIENT.entities.farmServerAiThrottle.get())
        {
            return;
        }

        final Mob mob = (Mob) (Object) this;
        if (mob.level().isClientSide() || mob.isAlwaysTicking())
        {
            return;
        }
        // A negative range makes the player lookup unbounded; mobs targeting that player keep full
        // AI.
        final Player nearest = mob.level().getNearestPlayer(mob, -1.0);
        if (nearest == null || mob.getTarget() == nearest)
        {
            return;
        }

        final double dx = mob.getX() - nearest.getX();
        final double dy = mob.getY() + mob.getBbHeight() * 0.5 - nearest.getEyeY();
        final double dz = mob.getZ() - nearest.getZ();
        final double distanceSq = dx * dx + dy * dy + dz * dz;
        final double start = ModConfig.CLIENT.entities.farmServerAiDistance.get();
        if (distanceSq < start * start)
        {
            return;
        }

        // The interval starts at 2 and rises by one for each further 16 blocks, up to the maximum;
        // with a start of 32 and a maximum of 8, a mob 60 blocks away passes the 48 step but not
        // the 64 step, giving interval 3.
        int interval = 2;
        final int maximum = ModConfig.CLIENT.entities.farmServerAiMaxInterval.get();
        double step = start + 16.0;
        while (interval < maximum && distanceSq > step * step)
        {
            interval++;
            step += 16.0;
        }
        // Adding the entity id spreads mobs over different phases, so they don't all run on the
        // same tick; with interval 3, a mob runs its AI one tick in three.
        if (Math.floorMod(mob.getId() + (int) mob.level().getGameTime(), interval) != 0)
        {
            FarmSimulationPerformance.recordSkippedAi();
            callback.cancel();
        }
    }
}
