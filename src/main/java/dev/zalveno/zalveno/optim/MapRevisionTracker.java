package dev.zalveno.zalveno.optim;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

/**
 * Tracks per-map revisions so cached map renders can be checked for staleness in O(1).
 * The table is cleared once it grows past 4096 entries.
 */
public final class MapRevisionTracker {
	private static final Int2IntOpenHashMap REVISIONS = new Int2IntOpenHashMap();

	private MapRevisionTracker() {
	}

	/** Returns the current revision for {@code mapId}, 0 when the map is untracked. */
	public static int revision(int mapId) {
		// A map not in the table reads 0; after the size-bound clear every map restarts from 0, so
		// an old cached revision can match again.
		return REVISIONS.getOrDefault(mapId, 0);
	}

	/** Bumps the revision of {@code mapId}. */
	public static void bump(int mapId) {
		REVISIONS.put(mapId, revision(mapId) + 1);
		// The bound keeps the table from growing without limit; clearing drops all maps at once.
		if (REVISIONS.size() > 4096) {
			REVISIONS.clear();
		}
	}

	/** Clears all tracked revisions. */
	public static void clear() {
		REVISIONS.clear();
	}
}
