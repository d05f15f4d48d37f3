/*
 * Records particle timing and per-tick counters. recordTick and recordRender each turn a
 * System.nanoTime start value into elapsed milliseconds. Collision time and the move, collision
 * and air-cache counters accumulate in plain fields between beginParticleTick, which zeroes them,
 * and recordTick, which copies them into the volatile fields the getters read. recordTick has to
 * come after the tick's recorders, or its published counts miss them.
 */
package dev.zalveno.zalveno.optim;

/**
 * Timing of the last particle tick and render, plus per-tick collision and
 * particle move counters.
 */
public final class ParticlePerformance {
	private static volatile double tickMs;
	private static volatile double renderMs;
	private static long collisionNanos;
	private static int collisionCount;
	private static volatile double collisionMs;
	private static volatile int collisions;
	private static int directMovesThisTick;
	private static int customCollisionsThisTick;
	private static int vanillaCollisionsThisTick;
	private static int airCacheHitsThisTick;
	private static volatile int directMoves;
	private static volatile int customCollisions;
	private static volatile int vanillaCollisions;
	private static volatile int airCacheHits;

	private ParticlePerformance() {
	}

	/**
	 * startNanos must come from System.nanoTime; a start 4,000,000 ns earlier gives tickMs 4.0.
	 * collisionMs is built from the summed recordCollision nanos, not from startNanos.
	 */
	public static void recordTick(long startNanos) {
		tickMs = (System.nanoTime() - startNanos) / 1_000_000.0;
		collisionMs = collisionNanos / 1_000_000.0;
		collisions = collisionCount;
		directMoves = directMovesThisTick;
		customCollisions = customCollisionsThisTick;
		vanillaCollisions = vanillaCollisionsThisTick;
		airCacheHits = airCacheHitsThisTick;
	}

	public static void recordRender(long startNanos) {
		renderMs = (System.nanoTime() - startNanos) / 1_000_000.0;
	}

	public static double tickMs() {
		return tickMs;
	}

	public static double renderMs() {
		return renderMs;
	}

	/**
	 * Leaves the published values alone, so getters show the last recorded tick until the next
	 * recordTick.
	 */
	public static void beginParticleTick() {
		collisionNanos = 0;
		collisionCount = 0;
		directMovesThisTick = 0;
		customCollisionsThisTick = 0;
		vanillaCollisionsThisTick = 0;
		airCacheHitsThisTick = 0;
	}

	/**
	 * Each call adds one collision: calls of 100,000 and 50,000 ns publish collisions 2 and
	 * collisionMs 0.15.
	 */
	public static void recordCollision(long nanos) {
		collisionNanos += nanos;
		collisionCount++;
	}

	public static double collisionMs() {
		return collisionMs;
	}

	public static int collisions() {
		return collisions;
	}

	public static void recordDirectMove() {
		directMovesThisTick++;
	}

	public static void recordCustomCollision() {
		customCollisionsThisTick++;
	}

	public static void recordVanillaCollision() {
		vanillaCollisionsThisTick++;
	}

	public static int directMoves() {
		return directMoves;
	}

	public static int customCollisions() {
		return customCollisions;
	}

	public static int vanillaCollisions() {
		return vanillaCollisions;
	}

	public static void recordAirCacheHit() {
		airCacheHitsThisTick++;
	}

	public static int airCacheHits() {
		return airCacheHits;
	}
}
