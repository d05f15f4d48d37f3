package dev.zalveno.zalveno.optim;

/**
 * Duration of the most recently recorded light update, in milliseconds.
 */
public final class LightPerformance {
	private static volatile double updateMs;

	private LightPerformance() {
	}

	/** Records the time elapsed since {@code startedAt}. */
	public static void record(long startedAt) {
		// Divides nanoseconds by one million, e.g. 2,500,000 ns becomes 2.5 ms.
		updateMs = (System.nanoTime() - startedAt) / 1_000_000.0;
	}

	public static double updateMs() {
		return updateMs;
	}
}
