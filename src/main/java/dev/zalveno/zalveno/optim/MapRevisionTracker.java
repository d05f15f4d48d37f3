package dev.zalveno.zalveno.optim;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntIterator;

/**
 * Tracks per-map revisions so cached map renders can be checked for staleness in O(1).
 * The table is cleared once it grows past 4096 entries.
 */
public final class MapRevisionTracker {
	private static final Int2IntOpenHashMap REVISIONS = new Int2IntOpenHashMap();
	/** Baseline for every map's revision; each clear raises it above every revision handed out. */
	private static int generation;

	private MapRevisionTracker() {
	}

	/** Returns the current revision for {@code mapId}, the generation when the map is untracked. */
	public static int revision(int mapId) {
		// A map not in the table reads the generation, so after a clear an old cached revision
		// never matches again.
		return REVISIONS.getOrDefault(mapId, generation);
	}

	/** Bumps the revision of {@code mapId}. */
	public static void bump(int mapId) {
		REVISIONS.put(mapId, revision(mapId) + 1);
		// The bound keeps the table from growing without limit; clearing drops all maps at once.
		if (REVISIONS.size() > 4096) {
			clear();
		}
	}

	/** Clears all tracked revisions and starts a new generation above every revision handed out. */
	public static void clear() {
		for (IntIterator it = REVISIONS.values().iterator(); it.hasNext(); ) generation = Math.max(generation, it.nextInt());
		REVISIONS.clear();
		generation++;
	}
}
