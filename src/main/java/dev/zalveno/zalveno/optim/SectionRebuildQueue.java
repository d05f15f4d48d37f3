package dev.zalveno.zalveno.optim;

import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

/**
 * Throttles section dirty/rebuild requests.
 *
 * <p>Up to {@code maxPerFrame} likely-visible sections per frame pass straight
 * through; everything else is queued (deduplicated) and flushed later at a
 * bounded rate.
 *
 * <p>When the queue is full, further requests are dropped from the queue and
 * fall through to the vanilla path.
 */
public final class SectionRebuildQueue {

	/** Performs the actual dirty-marking of a section. */
	public interface Flusher {
		void dirty(int x, int y, int z);
	}

	private final ZalveNoEngine engine;
	/**
	 * The queue and dedupe set are unsynchronized, so all callers must share one thread.
	 */
	private final Queue<int[]> sections = new ArrayDeque<>();
	private final Set<Long> dedupe = new HashSet<>();

	private Flusher flusher;
	/** Re-entrancy guard: while {@code true}, {@code shouldDefer} returns {@code false}. */
	private boolean passThrough;
	private int scheduledThisFrame;

	private int deferredTotal = 0;
	private int flushedTotal = 0;
	private int droppedTotal = 0;

	// Whether the previous call skipped compiling because of a slow frame.
	private boolean lastCompileSkipped;

	public SectionRebuildQueue(ZalveNoEngine engine) {
		this.engine = engine;
	}

	public boolean hasFlusher() { return flusher != null; }

	public void setFlusher(Flusher flusher) { this.flusher = flusher; }

	/** Are we currently inside {@link #flush()}? Mixin handlers check this to bypass. */
	public boolean isPassThrough() { return passThrough; }

	/** Called at frame start; resets the per-frame prioritized-push budget. */
	public void beginFrame() {
		scheduledThisFrame = 0;
	}

	/**
	 * Decide whether the caller should defer the actual dirty() call.
	 *
	 * @return {@code true} iff the request was queued here (or already is) and the
	 *         caller must NOT invoke the vanilla push path. Returns {@code false}
	 *         when we're passthrough'ing (inside {@link #flush()}), when the
	 *         feature is disabled, when the per-frame budget still allows the
	 *         push, or when the queue cap is reached (the request is dropped
	 *         from the queue and left to vanilla).
	 */
	public boolean shouldDefer(int x, int y, int z) {
		final ModConfig.Client.ChunkBuild cfg = ModConfig.CLIENT.chunkBuild;
		// While flush is running, passThrough makes the flusher's own dirty calls go straight
		// through instead of being queued again.
		if (!cfg.throttle.get() || passThrough || flusher == null) return false;

		// Visible sections bypass the throttle until we've spent the per-frame budget.
		final boolean visible = !cfg.prioritizeVisibleSections.get() || isLikelyVisible(x, y, z);
		if (visible && scheduledThisFrame < cfg.maxPerFrame.get()) {
			scheduledThisFrame++;
			return false; // let vanilla push directly
		}

		// Queue. Dedup by packed (x,y,z).
		final long key = pack(x, y, z);
		// Requests already staged return true and do not count against the cap.
		if (dedupe.contains(key)) return true;
		// Over the cap, the request goes to vanilla at once instead of being lost.
		if (sections.size() >= cfg.maxQueue.get()) {
			droppedTotal++;
			return false; // give up, fall through to vanilla
		}
		sections.add(new int[] {x, y, z});
		dedupe.add(key);
		deferredTotal++;
		return true;
	}

	/** Terrain visibility test, falling back to {@code true} if engine/terrain not ready. */
	private boolean isLikelyVisible(int x, int y, int z) {
		// An engine or terrain that is not ready counts as visible, so requests pass through
		// rather than wait.
		if (engine == null || engine.terrain == null) return true;
		return engine.terrain.isLikelyVisible(x, y, z);
	}

	/**
	 * Returns {@code true} when the previous frame was slow, i.e. the
	 * chunk-rebuild batch should be skipped this frame. Never skips twice in a
	 * row:
	 * <ol>
	 *   <li>slow frame → skip exactly one frame's worth;</li>
	 *   <li>the next call → run a full batch;</li>
	 *   <li>so under sustained load we skip every other frame.</li>
	 * </ol>
	 */
	public boolean shouldSkipCompile(double lastFrameMs) {
		if (!ModConfig.CLIENT.chunkBuild.skipCompileOnSlowFrame.get()) return false;
		boolean slow = lastFrameMs > 25.0;
		// Skips only when the previous call did not skip, so even under constant load compiles run
		// on every other call.
		boolean skip = slow && !lastCompileSkipped;
		lastCompileSkipped = skip;
		return skip;
	}

	/**
	 * Drain the queue up to {@code maxPerFrame} entries and dispatch them to
	 * the flusher in a guarded passthrough region.
	 */
	public void flush() {
		if (flusher == null || sections.isEmpty()) return;

		passThrough = true;
		try {
			// At least one entry per flush.
			int budget = Math.max(1, ModConfig.CLIENT.chunkBuild.maxPerFrame.get());
			int i = 0;
			while (i < budget && !sections.isEmpty()) {
				final int[] p = sections.poll();
				if (p == null) break;
				// The key is removed before dispatch, so a section can be queued again once it has
				// been sent.
				dedupe.remove(pack(p[0], p[1], p[2]));
				flusher.dirty(p[0], p[1], p[2]);
				i++;
				flushedTotal++;
			}
		} finally {
			// Reset in finally so a throwing flusher cannot leave the queue stuck in pass-through.
			passThrough = false;
		}
	}

	/** Pack (x, y, z) section coords into a single long for the dedupe set. */
	private static long pack(int x, int y, int z) {
		// Keeps 22 bits of x, 14 of y and 28 of z, so x values 2^22 apart share a key; z is given
		// the low 28 bits.
		return ((long) (x & 0x3FFFFF) << 42)
				| ((long) (y & 0x3FFF) << 28)
				| ((long) (z & 0xFFFFFFF));
	}

	// === Public stats ===
	public int queueSize() { return sections.size(); }
	public int deferredTotal() { return deferredTotal; }
	public int flushedTotal() { return flushedTotal; }
	public int droppedTotal() { return droppedTotal; }

	/**
	 * The running totals are kept; only the queue, dedupe set and per-frame state are reset.
	 */
	public void clear() {
		sections.clear();
		dedupe.clear();
		scheduledThisFrame = 0;
		passThrough = false;
	}
}
