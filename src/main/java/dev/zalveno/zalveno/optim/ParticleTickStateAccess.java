/*
 * Per-particle state accessors: a deferred-tick count, a collision phase and a long air-cell
 * value.
 */
package dev.zalveno.zalveno.optim;

public interface ParticleTickStateAccess {
	int zalveno$getDeferredTicks();

	void zalveno$setDeferredTicks(int deferredTicks);

	int zalveno$getCollisionPhase();

	long zalveno$getKnownAirCell();

	void zalveno$setKnownAirCell(long airCell);
}
