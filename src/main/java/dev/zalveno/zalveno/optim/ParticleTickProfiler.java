/*
 * Samples one particle tick in 64 and accumulates elapsed time per concrete particle class. begin
 * returns a start timestamp only for sampled calls, end adds it to that class's bucket, and
 * hottestClass reports the class with the highest average.
 */
package dev.zalveno.zalveno.optim;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.particle.Particle;

/**
 * Sampled hot-spot finder, confined to particle ticking.
 */
public final class ParticleTickProfiler {
	private static final int SAMPLE_MASK = 63;
	private static final IdentityHashMap<Class<?>, Bucket> BUCKETS = new IdentityHashMap<>();
	private static int counter;

	private ParticleTickProfiler() {
	}

	public static long begin(Particle particle) {
		// Every 64th call returns a timestamp; 0 marks an unsampled call, which end ignores.
		return (++counter & SAMPLE_MASK) == 0 ? System.nanoTime() : 0;
	}

	public static void end(Particle particle, long startedAt) {
		if (startedAt == 0) return;
		Bucket bucket = BUCKETS.computeIfAbsent(particle.getClass(), ignored -> new Bucket());
		bucket.nanos += System.nanoTime() - startedAt;
		bucket.samples++;
		// Once more than 128 classes are tracked, all statistics are discarded and collection
		// starts over.
		if (BUCKETS.size() > 128) BUCKETS.clear();
	}

	public static String hottestClass() {
		Map.Entry<Class<?>, Bucket> hottest = null;
		// Starting at -1 lets even a zero average win.
		double highest = -1;
		for (Map.Entry<Class<?>, Bucket> entry : BUCKETS.entrySet()) {
			if (entry.getValue().samples == 0) continue;
			double average = (double) entry.getValue().nanos / entry.getValue().samples;
			if (average > highest) {
				highest = average;
				hottest = entry;
			}
		}
		if (hottest == null) return "-";
		return hottest.getKey().getSimpleName() + " " + String.format("%.3fms", highest / 1_000_000.0);
	}

	private static final class Bucket {
		private long nanos;
		private int samples;
	}
}
