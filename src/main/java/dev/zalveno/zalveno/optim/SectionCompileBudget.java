package dev.zalveno.zalveno.optim;

import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Applies ZalveNo compile budget to chunk sections.
 *
 * Two gates:
 *
 *   1. Visibility  — sections likely hidden are skipped. The section is queued in
 *      {@link #invisible} for re-marking once it becomes likely visible or after a
 *      fixed timeout.
 *
 *   2. Budget      — a per-frame cap on the number of sections compiled. When the cap is
 *      hit, the section is queued in {@link #budget} for marking on the next flush.
 *
 * Both gates respect a "safe radius" around the camera, inside which sections are
 * always compiled.
 *
 * <p>Section positions are captured as raw ints at enqueue time.
 */
public final class SectionCompileBudget {

	public enum Verdict { COMPILE, SKIP_INVISIBLE, SKIP_BUDGET }

	public interface SectionMarker {
		/** Mark the given section dirty so it is scheduled for compile again. */
		void markDirty(Object section);
	}

	/**
	 * volatile, because the marker may be installed on one thread and read in flushRetries on
	 * another.
	 */
	private static volatile SectionMarker marker;

	/** Installs the implementation used to re-mark deferred sections. */
	public static void setMarker(SectionMarker sectionMarker) {
		marker = sectionMarker;
	}

	private final ZalveNoEngine engine;

	/** Captured-coords queue: visibility-skipped sections waiting for re-consideration. */
	private static final class Deferred {
		final Object section;
		final int sx, sy, sz;
		final long enqueuedAt;
		Deferred(Object section, int sx, int sy, int sz) {
			this.section = section;
			this.sx = sx; this.sy = sy; this.sz = sz;
			this.enqueuedAt = System.currentTimeMillis();
		}
	}

	private final List<Deferred> invisible = new ArrayList<>();
	/** Budget-skipped sections; re-marked on the next flush. */
	private final List<Object> budget = new ArrayList<>();

	private int usedThisFrame;
	private int skippedInvisible;
	private int skippedBudget;
	private double frameMs = 16.7;

	public SectionCompileBudget(ZalveNoEngine engine) {
		this.engine = engine;
	}

	public void beginFrame(double frameMs) {
		// Frame times at or below 0, or of 500 ms and above, fall back to 16.7 ms, so a stall or a
		// bad reading cannot shrink the budget to its floor.
		this.frameMs = (frameMs > 0 && frameMs < 500) ? frameMs : 16.7;
		this.usedThisFrame = 0;
		this.skippedInvisible = 0;
		this.skippedBudget = 0;
	}

	public Verdict check(int sx, int sy, int sz) {
		final ModConfig.Client.ChunkBuild cfg = ModConfig.CLIENT.chunkBuild;
		if (!cfg.filterInvisibleSections.get()) return Verdict.COMPILE;

		final int safeR = cfg.safeRadius.get();
		// The safe-radius test runs before the visibility test, so sections near the camera always
		// compile.
		if (engine.terrain.isNearCamera(sx, sz, safeR)) return Verdict.COMPILE;

		if (!engine.terrain.isLikelyVisible(sx, sy, sz)) {
			skippedInvisible++;
			return Verdict.SKIP_INVISIBLE;
		}

		// A limit of 0 or less is never scaled, which leaves check returning SKIP_BUDGET for every
		// visible section outside the safe radius.
		int limit = cfg.maxCompilesPerFrame.get();
		// Scale the budget down on slow frames, never below one compile.
		if (limit > 0) {
			// The scale runs from 0.1 to 1.0. Example: a limit of 8 at 33.4 ms gives 8 times 0.5,
			// so 4 compiles; a frame faster than 16.7 ms never raises the limit.
			limit = (int) Math.max(1, limit * clamp(16.7 / frameMs, 0.1, 1.0));
		}
		if (usedThisFrame >= limit) {
			skippedBudget++;
			return Verdict.SKIP_BUDGET;
		}
		usedThisFrame++;
		return Verdict.COMPILE;
	}

	public void deferInvisible(Object section, int sx, int sy, int sz) {
		synchronized (invisible) {
			// Capped at 8192 entries; a section offered past the cap is not queued, so it is
			// re-marked only if it is dirtied again.
			if (invisible.size() < 8192) invisible.add(new Deferred(section, sx, sy, sz));
		}
	}

	public void deferBudget(Object section) {
		synchronized (budget) {
			// Capped at 4096 entries, and duplicates are not filtered.
			if (budget.size() < 4096) budget.add(section);
		}
	}

	/**
	 * Re-marks budget-skipped sections and any invisible ones whose visibility
	 * recovered or whose timeout elapsed.
	 */
	public void flushRetries() {
		SectionMarker m = marker;
		// With no marker, nothing is drained and both queues keep their entries.
		if (m == null) return;

		// Budget-skipped: drop them back into the dirty queue.
		synchronized (budget) {
			if (!budget.isEmpty()) {
				for (Object s : budget) mark(m, s);
				budget.clear();
			}
		}

		// Invisible-skipped: re-consider any whose visibility recovered or timeout elapsed.
		final long now = System.currentTimeMillis();
		synchronized (invisible) {
			if (invisible.isEmpty()) return;
			Iterator<Deferred> it = invisible.iterator();
			while (it.hasNext()) {
				Deferred d = it.next();
				// Hard timeout so entries can't stay queued forever.
				boolean timedOut = (now - d.enqueuedAt) > 2000L;
				if (timedOut || engine.terrain.isLikelyVisible(d.sx, d.sy, d.sz)) {
					mark(m, d.section);
					it.remove();
				}
			}
		}
	}

	private void mark(SectionMarker m, Object section) {
		// Every Throwable is swallowed, so one failing section cannot stop the rest of the flush;
		// it is still removed from its queue.
		try { m.markDirty(section); } catch (Throwable ignored) { /* best-effort */ }
	}

	private static double clamp(double v, double min, double max) {
		// A NaN value falls through to Math.min, which returns NaN.
		return v < min ? min : Math.min(v, max);
	}

	public int skippedInvisible() { return skippedInvisible; }
	public int skippedBudget() { return skippedBudget; }
	public int usedThisFrame() { return usedThisFrame; }
	public int deferredInvisible() { synchronized (invisible) { return invisible.size(); } }
}
