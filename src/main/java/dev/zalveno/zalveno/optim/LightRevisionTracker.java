package dev.zalveno.zalveno.optim;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

/**
 * Tracks per-section light revisions so cached lighting can be checked for
 * staleness in O(1).
 *
 * <p>The revision is stored as <b>generation + count</b>, not count alone:
 * untracked sections report the current generation, and every clear (past the
 * size bound, or via {@link #clear()}) raises that generation.</p>
 */
public final class LightRevisionTracker {
	private static final Long2IntOpenHashMap REVISIONS = new Long2IntOpenHashMap();
	/** Baseline for every section's revision; incremented by each clear. */
	private static int generation = 1;

	private LightRevisionTracker() {
	}

	/** Returns the current light revision for the given packed section key. */
	public static int revision(long sectionKey) {
		// Untracked sections report the generation, so after a clear a former entry falls back to a
		// generation above every revision handed out, and a cached revision of it no longer matches.
		return REVISIONS.getOrDefault(sectionKey, generation);
	}

	/** Bumps the section revision after a light change. */
	public static void bump(long sectionKey) {
		REVISIONS.put(sectionKey, revision(sectionKey) + 1);
		// Bounds memory: past 16,384 entries every section resets to the new generation baseline.
		if (REVISIONS.size() > 16_384) clear();
	}

	/** Clears tracked revisions and starts a new generation above every revision handed out. */
	public static void clear() {
		for (IntIterator it = REVISIONS.values().iterator(); it.hasNext(); ) generation = Math.max(generation, it.nextInt());
		REVISIONS.clear();
		generation++;
	}
}
