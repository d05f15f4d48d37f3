/*
 * Keeps the engine's particle budget in step with ParticleEngine and drops particles at three
 * points: when they are added, before each particle ticks, and when the engine is cleared. At the
 * start of each tick it copies the camera position and squared cull radius into fields, so every
 * tickParticle call checks them without reading the config again. Far particles are removed before
 * vanilla ticks them, and deferrable particles are ticked only on every second call. An add is
 * counted at its TAIL only if vanilla's pending queue actually grew. The pending and sample fields
 * pair the HEAD and TAIL hooks of one call, and clearParticles resets them.
 */
package dev.zalveno.zalveno.mixin;

import dev.zalveno.zalveno.client.VanillaBridge;
import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;
import dev.zalveno.zalveno.optim.ParticleAdmissionState;
import dev.zalveno.zalveno.optim.ParticlePerformance;
import dev.zalveno.zalveno.optim.ParticlePhysicsContext;
import dev.zalveno.zalveno.optim.ParticleTickProfiler;
import dev.zalveno.zalveno.optim.ParticleTickStateAccess;

import java.util.Queue;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Controls particle admission before vanilla queues them for later ticking. */
@Mixin(ParticleEngine.class)
public abstract class ParticleCounter {
    /**
     * Vanilla's queue of particles waiting to join the live set. Its size before and after add
     * shows whether vanilla really queued the particle.
     */
    @Shadow @Final private Queue<Particle> particlesToAdd;
    /**
     * Queue size and particle recorded at the HEAD of add, so the TAIL hook can tell whether this
     * particular add grew the queue.
     */
    @Unique private int zalveno$pendingQueueSize;
    @Unique private Particle zalveno$pendingParticle;

    static {
        ZalveNoEngine.MIXIN_PARTICLE_COUNT = true;
    }
    /**
     * Engine and far-cull settings captured by the tick HEAD hook after a world is loaded, then
     * read by retireBeforeTick for every particle in that tick.
     */
    @Unique private ZalveNoEngine zalveno$engine;
    @Unique private boolean zalveno$retireFarParticles;
    @Unique private double zalveno$cameraX;
    @Unique private double zalveno$cameraY;
    @Unique private double zalveno$cameraZ;
    /**
     * Squared cull radius, so the per-particle test needs no square root.
     */
    @Unique private double zalveno$particleDistanceSq;

    // Lightweight particle tick sampling.
    @Unique private long zalveno$tickStartNanos;
    /**
     * Start time and particle of the tickParticle call being sampled. They are set at its HEAD and
     * cleared at its TAIL.
     */
    @Unique private long zalveno$sampleStartNanos;
    @Unique private Particle zalveno$sampleParticle;

    @Inject(method = "tick()V", at = @At("HEAD"), require = 1)
    private void zalveno$beginParticleTick(CallbackInfo info) {
        // The start time and the injection flag are set on every tick, even before the world
        // check.
        zalveno$tickStartNanos = System.nanoTime();
        ParticlePerformance.beginParticleTick();
        ZalveNoEngine.INJ_PARTICLE_COUNT = true;
        if (!ZalveNoEngine.isWorldLoaded()) {
            return;
        }
        zalveno$engine = ZalveNoEngine.get();
        // Reset each tick, so far-culling turns on only if the config and camera checks below
        // succeed.
        zalveno$retireFarParticles = false;
        if (zalveno$engine != null) {
            zalveno$engine.budget.beginParticleTick();
        }
        // The camera position is only needed when far particles are retired.
        if (zalveno$engine != null && ModConfig.CLIENT.particles.cullFar.get()) {
            Camera camera = VanillaBridge.mainCamera(Minecraft.getInstance());
            if (camera != null) {
                Vec3 position = camera.getPosition();
                zalveno$cameraX = position.x;
                zalveno$cameraY = position.y;
                zalveno$cameraZ = position.z;
                // For example, a distance of 32 gives a squared limit of 1024.
                double maximumDistance = ModConfig.CLIENT.particles.distance.get();
                zalveno$particleDistanceSq = maximumDistance * maximumDistance;
                zalveno$retireFarParticles = true;
            }
        }
        // Runs whether or not far-culling is on; the camera passed in may be null.
        ParticlePhysicsContext.beginTick(VanillaBridge.mainCamera(Minecraft.getInstance()));
    }

    @Inject(method = "tick()V", at = @At("TAIL"), require = 1)
    private void zalveno$recordParticleTick(CallbackInfo info) {
        if (ZalveNoEngine.isWorldLoaded()) {
            // Closes the physics context opened at HEAD and records the whole tick's duration.
            ParticlePhysicsContext.finishTick();
            ParticlePerformance.recordTick(zalveno$tickStartNanos);
        }
    }

    @Inject(method = "add(Lnet/minecraft/client/particle/Particle;)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void zalveno$admitParticle(Particle particle, CallbackInfo info) {
        // Recorded before any early return, so an add that skips the admission test is still
        // counted at TAIL.
        zalveno$pendingParticle = particle;
        zalveno$pendingQueueSize = particlesToAdd.size();
        // Admission is skipped when no world is loaded or when the caller has already prechecked
        // this particle.
        if (!ZalveNoEngine.isWorldLoaded() || ParticleAdmissionState.isPrechecked()) {
            return;
        }
        ZalveNoEngine engine = ZalveNoEngine.get();
        Camera camera = VanillaBridge.mainCamera(Minecraft.getInstance());
        if (engine == null || camera == null) {
            return;
        }
        AABB bound = particle.getBoundingBox();
        Vec3 cameraPosition = camera.getPosition();
        // The budget is tested at the bounding-box centre. For example, minX 10.0 and maxX 10.2
        // give x = 10.1.
        double x = (bound.minX + bound.maxX) * 0.5;
        double y = (bound.minY + bound.maxY) * 0.5;
        double z = (bound.minZ + bound.maxZ) * 0.5;
        if (!engine.budget.shouldQueueParticle(x, y, z,
                cameraPosition.x, cameraPosition.y, cameraPosition.z)) {
            // Cleared so the rejected particle can never match the pending reference later.
            zalveno$pendingParticle = null;
            info.cancel();
        }
    }

    @Inject(method = "add(Lnet/minecraft/client/particle/Particle;)V",
            at = @At("TAIL"), require = 1)
    private void zalveno$countQueuedParticle(Particle particle, CallbackInfo info) {
        // Identity check that ties this TAIL to the add whose HEAD recorded the same particle.
        if (zalveno$pendingParticle != particle) {
            return;
        }
        zalveno$pendingParticle = null;
        // Counts only real growth. For example, a size of 5 before and 6 after is counted, while
        // an unchanged size is not.
        if (ZalveNoEngine.isWorldLoaded() && particlesToAdd.size() > zalveno$pendingQueueSize) {
            ZalveNoEngine engine = ZalveNoEngine.get();
            if (engine != null) {
                engine.budget.onParticleQueued();
            }
        }
    }

    /**
     * Runs before vanilla ticks a particle. It removes particles whose box centre is outside the
     * cull radius captured this tick. The removal is reported to the budget here, and cancelling
     * also skips this method's TAIL hook, so it is not reported a second time.
     */
    @Inject(method = "tickParticle(Lnet/minecraft/client/particle/Particle;)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void zalveno$retireBeforeTick(Particle particle, CallbackInfo info) {
        if (zalveno$retireFarParticles && zalveno$engine != null) {
            AABB bound = particle.getBoundingBox();
            double x = (bound.minX + bound.maxX) * 0.5;
            double y = (bound.minY + bound.maxY) * 0.5;
            double z = (bound.minZ + bound.maxZ) * 0.5;
            double dx = x - zalveno$cameraX;
            double dy = y - zalveno$cameraY;
            double dz = z - zalveno$cameraZ;
            if (dx * dx + dy * dy + dz * dz > zalveno$particleDistanceSq) {
                particle.remove();
                zalveno$engine.budget.onParticleRemoved();
                zalveno$engine.budget.addRemovedParticles(1);
                info.cancel();
                return;
            }
        }
        // Deferrable particles skip every other tick.
        ParticleTickStateAccess state = (ParticleTickStateAccess) particle;
        // The deferred counter goes to 1 and the tick is skipped. On the next call it reaches 2,
        // the tick runs, and the counter is reset below. A particle that is not deferrable also
        // has its counter reset.
        if (ParticlePhysicsContext.shouldDeferTick(particle)) {
            int next = state.zalveno$getDeferredTicks() + 1;
            state.zalveno$setDeferredTicks(next);
            if (next < 2) {
                info.cancel();
                return;
            }
        }
        state.zalveno$setDeferredTicks(0);

        // Lightweight sampling: start a cheap timer before vanilla Particle.tick() runs.
        zalveno$sampleParticle = particle;
        // The profiler decides what start time to return for this particle; the TAIL hook passes
        // it back to end.
        zalveno$sampleStartNanos = ParticleTickProfiler.begin(particle);
    }

    @Inject(method = "tickParticle(Lnet/minecraft/client/particle/Particle;)V",
            at = @At("TAIL"), require = 1)
    private void zalveno$countVanillaRemoval(Particle particle, CallbackInfo info) {
        // The sample is closed only when this is the same particle that HEAD started timing.
        if (zalveno$sampleParticle == particle) {
            ParticleTickProfiler.end(particle, zalveno$sampleStartNanos);
            zalveno$sampleParticle = null;
            zalveno$sampleStartNanos = 0L;
        }
        // A particle that vanilla's own tick killed is reported as removed from the budget.
        if (ZalveNoEngine.isWorldLoaded() && !particle.isAlive()) {
            ZalveNoEngine engine = ZalveNoEngine.get();
            if (engine != null) {
                engine.budget.onParticleRemoved();
            }
        }
    }

    /**
     * Tells the budget that every particle is gone and drops the pending and per-tick state, so
     * nothing stale carries into the next tick.
     */
    @Inject(method = "clearParticles()V", at = @At("HEAD"), require = 1)
    private void zalveno$clearParticleCounters(CallbackInfo info) {
        ZalveNoEngine engine = ZalveNoEngine.get();
        if (engine != null) {
            engine.budget.onParticleEngineCleared();
        }
        zalveno$pendingParticle = null;
        zalveno$pendingQueueSize = 0;
        zalveno$engine = null;
        zalveno$retireFarParticles = false;
    }
}
