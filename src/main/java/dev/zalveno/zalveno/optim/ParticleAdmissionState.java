package dev.zalveno.zalveno.optim;

/**
 * Per-thread nesting depth marking that the current particle creation has
 * already passed the admission check.
 */
public final class ParticleAdmissionState {
	/**
	 * A depth, not a flag, so nested prechecked creations stay marked until the outermost pop.
	 */
	private static final ThreadLocal<Integer> PRECHECKED_DEPTH = ThreadLocal.withInitial(() -> 0);

	private ParticleAdmissionState() {
	}

	public static void pushPrechecked() {
		PRECHECKED_DEPTH.set(PRECHECKED_DEPTH.get() + 1);
	}

	public static void popPrechecked() {
		// Removing at zero or below drops the thread's entry; an extra pop cannot leave a negative
		// depth.
		int depth = PRECHECKED_DEPTH.get() - 1;
		if (depth <= 0) {
			PRECHECKED_DEPTH.remove();
		} else {
			PRECHECKED_DEPTH.set(depth);
		}
	}

	public static boolean isPrechecked() {
		return PRECHECKED_DEPTH.get() > 0;
	}
}
