/*
 * Decides per particle, once per client tick, whether a particle should take a cheaper movement
 * path or have its tick deferred, based on its position relative to the camera. beginTick must run
 * before any per-particle query: it reads the config, caches the camera position and forward
 * vector in static fields and advances the tick counter. movementPolicy classifies each particle,
 * shouldUseDirectMove adds a collision budget spread across ticks, and shouldDeferTick exposes the
 * deferral case. finishTick stores this tick's far-particle count, which sizes the next tick's
 * collision period.
 */
package dev.zalveno.zalveno.optim;

import dev.zalveno.zalveno.client.VanillaBridge;
import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.mixin.ParticlePositionAccess;

import net.minecraft.client.Camera;
import net.minecraft.client.particle.CampfireSmokeParticle;
import net.minecraft.client.particle.Particle;
import net.minecraft.world.phys.Vec3;

/**
 * Avoids expensive particle movement stages without disturbing vanilla rendering.
 */
public final class ParticlePhysicsContext {
	private static boolean enabled;
	private static boolean offscreenPhysics;
	private static boolean offscreenTickThrottle;
	private static boolean cheapCampfireSmokePhysics;
	private static int collisionBudget;
	private static double collisionLodDistanceSq;
	private static double campfireSmokeDistanceSq;
	private static int collisionCandidatesLastTick;
	private static int collisionCandidatesThisTick;
	private static int tickIndex;
	private static double cameraX;
	private static double cameraY;
	private static double cameraZ;
	private static double forwardX;
	private static double forwardY;
	private static double forwardZ;

	private ParticlePhysicsContext() {
	}

	public static void beginTick(Camera camera) {
		offscreenPhysics = ModConfig.CLIENT.particles.offscreenPhysics.get();
		offscreenTickThrottle = ModConfig.CLIENT.particles.offscreenTickThrottle.get();
		cheapCampfireSmokePhysics = ModConfig.CLIENT.particles.cheapCampfireSmokePhysics.get();
		collisionBudget = ModConfig.CLIENT.particles.collisionBudgetPerTick.get();
		double collisionDistance = ModConfig.CLIENT.particles.collisionLodDistance.get();
		// Squared once here so that per-particle checks compare squared distances and never take a
		// square root.
		collisionLodDistanceSq = collisionDistance * collisionDistance;
		double campfireDistance = ModConfig.CLIENT.particles.campfireSmokePhysicsDistance.get();
		campfireSmokeDistanceSq = campfireDistance * campfireDistance;
		// A null camera disables everything, so the dereference of camera below is only reached
		// when it is non-null.
		enabled = (offscreenPhysics || offscreenTickThrottle || cheapCampfireSmokePhysics
				|| collisionBudget > 0) && camera != null;
		// Advanced even while disabled, so collision phases keep rotating from tick to tick.
		tickIndex++;
		collisionCandidatesThisTick = 0;
		if (!enabled) return;
		Vec3 position = camera.getPosition();
		cameraX = position.x;
		cameraY = position.y;
		cameraZ = position.z;
		double[] view = VanillaBridge.viewVectorFrom(camera.getYRot(), camera.getXRot());
		forwardX = view[0];
		forwardY = view[1];
		forwardZ = view[2];
	}

	/**
	 * Returns 0 for normal handling, 1 for the cheap path and 2 for deferral; particles without
	 * the position accessor always get 0.
	 */
	private static int movementPolicy(Particle particle) {
		if (!enabled || !(particle instanceof ParticlePositionAccess position)) {
			return 0;
		}
		double dx = position.zalveno$getX() - cameraX;
		double dy = position.zalveno$getY() - cameraY;
		double dz = position.zalveno$getZ() - cameraZ;
		double distanceSq = dx * dx + dy * dy + dz * dz;
		// Behind means more than 8 blocks away (64 = 8²) and with a negative dot product against
		// the view direction.
		boolean behind = distanceSq > 64.0 && dx * forwardX + dy * forwardY + dz * forwardZ < 0.0;
		boolean campfireSmoke = particle instanceof CampfireSmokeParticle;
		if ((offscreenPhysics && behind)
				|| (cheapCampfireSmokePhysics && campfireSmoke && distanceSq > campfireSmokeDistanceSq)) {
			return 1;
		}
		// Deferral only applies beyond 16 blocks (256 = 16²), and only if rule 1 did not already
		// match.
		return offscreenTickThrottle && behind && distanceSq > 256.0 ? 2 : 0;
	}

	public static boolean shouldUseDirectMove(Particle particle) {
		int policy = movementPolicy(particle);
		if (policy == 1) {
			return true;
		}
		if (!enabled || collisionBudget <= 0 || !(particle instanceof ParticlePositionAccess position)) {
			return false;
		}
		// Particles within the LOD distance always get full collision.
		double dx = position.zalveno$getX() - cameraX;
		double dy = position.zalveno$getY() - cameraY;
		double dz = position.zalveno$getZ() - cameraZ;
		if (dx * dx + dy * dy + dz * dz <= collisionLodDistanceSq) {
			return false;
		}
		collisionCandidatesThisTick++;
		// This tick's count is still growing while particles are visited, so last tick's total
		// keeps the first particles of a tick from seeing a tiny count.
		int observed = Math.max(collisionCandidatesLastTick, collisionCandidatesThisTick);
		// Ceiling division: observed 300 with budget 100 gives period 3, so each far particle gets
		// full collision on one tick in three.
		int period = Math.max(1, (observed + collisionBudget - 1) / collisionBudget);
		// Assumes every particle that exposes its position also implements
		// ParticleTickStateAccess; otherwise this cast throws ClassCastException.
		int phase = ((ParticleTickStateAccess) particle).zalveno$getCollisionPhase();
		return Math.floorMod(phase + tickIndex, period) != 0;
	}

	public static boolean shouldDeferTick(Particle particle) {
		return movementPolicy(particle) == 2;
	}

	public static void finishTick() {
		collisionCandidatesLastTick = collisionCandidatesThisTick;
	}
}
