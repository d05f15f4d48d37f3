/*
 * Brackets every server tick, with no world check, unlike the client hooks. HEAD stores the start
 * time and opens the farm counter's tick. RETURN closes that tick first, then passes the stored
 * start time, not a duration, to EntityPerformance.
 */
package dev.zalveno.zalveno.mixin;

import dev.zalveno.zalveno.optim.EntityPerformance;
import dev.zalveno.zalveno.optim.FarmSimulationPerformance;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Times the integrated server's tick and frames the farm AI counter around it. */
@Mixin(MinecraftServer.class)
public abstract class ServerTickProfiler {
    /**
     * Start of the tick in progress for this server instance.
     */
    @Unique private long zalveno$tickStart;

    @Inject(method = "tickServer(Ljava/util/function/BooleanSupplier;)V", at = @At("HEAD"), require = 1)
    private void zalveno$beginServerTick(CallbackInfo info) {
        zalveno$tickStart = System.nanoTime();
        FarmSimulationPerformance.beginServerTick();
    }

    @Inject(method = "tickServer(Ljava/util/function/BooleanSupplier;)V", at = @At("RETURN"), require = 1)
    private void zalveno$endServerTick(CallbackInfo info) {
        FarmSimulationPerformance.endServerTick();
        // The start time itself is passed, so the duration is worked out inside recordServerTick.
        EntityPerformance.recordServerTick(zalveno$tickStart);
    }
}
