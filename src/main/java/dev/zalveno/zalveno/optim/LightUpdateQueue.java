package dev.zalveno.zalveno.optim;

import dev.zalveno.zalveno.config.ModConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Queues block light checks for a deferred, budgeted flush instead of running them immediately.
 *
 * <p>Player proximity is registered via {@link #beginPlayerUpdate()} /
 * {@link #addPlayer(double, double, double)} / {@link #endPlayerUpdate()}; updates within the configured
 * immediate radius of any registered position are not deferred.</p>
 *
 * <p>The pending set is a synchronized wrapper.</p>
 */
public final class LightUpdateQueue {

	/**
	 * LinkedHashSet keeps insertion order, so flushes handle the oldest positions first and
	 * duplicates are queued once.
	 */
	private final Set<Long> pending = Collections.synchronizedSet(new LinkedHashSet<>());

	// Player positions collected per update, published as primitive arrays for the proximity scan.
	private final List<Double> px = new ArrayList<>();
	private final List<Double> py = new ArrayList<>();
	private final List<Double> pz = new ArrayList<>();
	/**
	 * Replaced wholesale by endPlayerUpdate, so shouldDefer reads a complete snapshot while new
	 * positions are still being collected.
	 */
	private double[] pxa = new double[0], pya = new double[0], pza = new double[0];

	private boolean flushing = false;

	// Lifetime counters: updates deferred, updates applied by flushes, updates not deferred because
	// the queue was full, and the count applied by the last flush.
	private int deferredTotal = 0;
	private int flushedTotal = 0;
	private int droppedTotal = 0;
	private int lastFlushed = 0;

	/** Starts a fresh player-proximity snapshot (then {@link #addPlayer} each player). */
	public void beginPlayerUpdate() {
		this.px.clear();
		this.py.clear();
		this.pz.clear();
	}

	/** Adds a player position to the proximity snapshot used by {@link #shouldDefer}. */
	public void addPlayer(double x, double y, double z) {
		this.px.add(x);
		this.py.add(y);
		this.pz.add(z);
	}

	/** Publishes accumulated player positions to the arrays read by {@link #shouldDefer}. */
	public void endPlayerUpdate() {
		int n = this.px.size();
		this.pxa = new double[n];
		this.pya = new double[n];
		this.pza = new double[n];
		for (int i = 0; i < n; i++) {
			this.pxa[i] = this.px.get(i);
			this.pya[i] = this.py.get(i);
			this.pza[i] = this.pz.get(i);
		}
	}

	/**
	 * Decides whether the update at {@code pos} should be deferred. Returns {@code true} (and enqueues it) only when
	 * batching is enabled, we are not inside a flush, the position is not within the immediate radius of any
	 * registered player, the queue is not full and the position was not already queued.
	 */
	public boolean shouldDefer(BlockPos pos) {
		ModConfig.Client.Light cfg = ModConfig.CLIENT.light;
		// During a flush the light checks it triggers must run at once, or they would be queued
		// again.
		if (!cfg.batchUpdates.get() || this.flushing) {
			return false;
		}
		if (isNearAnyPlayer(pos, cfg.immediateRadius.get())) {
			return false;
		}
		// The cap is checked before add, so the set holds at most 8192 positions.
		if (this.pending.size() >= 8192) {
			// Queue full: let this update apply immediately instead of queueing it.
			this.droppedTotal++;
			return false;
		}
		if (this.pending.add(pos.asLong())) {
			this.deferredTotal++;
			return true;
		}
		// The position was already queued; the existing entry covers this update.
		return false;
	}

	private boolean isNearAnyPlayer(BlockPos pos, int radius) {
		if (radius <= 0 || this.pxa.length == 0) {
			return false;
		}
		// Distance is taken from the block centre, with a strict comparison: radius 4 covers
		// squared distance below 16.
		double x = pos.getX() + 0.5;
		double y = pos.getY() + 0.5;
		double z = pos.getZ() + 0.5;
		double r2 = (double) radius * radius;
		for (int i = 0; i < this.pxa.length; i++) {
			double dx = x - this.pxa[i];
			double dy = y - this.pya[i];
			double dz = z - this.pza[i];
			if (dx * dx + dy * dy + dz * dz < r2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs {@code checkBlock} for up to {@code budget} pending positions, oldest first. Each position is removed from
	 * the queue before it is checked; while flushing, {@link #shouldDefer} returns {@code false}.
	 *
	 * @param level  the client level (may be {@code null})
	 * @param budget max updates to apply this call; {@code <= 0} means unlimited
	 * @return number of updates applied
	 */
	public int flush(Level level, int budget) {
		if (level == null || this.pending.isEmpty()) {
			return 0;
		}
		LevelLightEngine lightEngine = level.getChunkSource().getLightEngine();
		if (lightEngine == null) {
			return 0;
		}
		this.flushing = true;
		int done = 0;
		try {
			Long[] snapshot;
			// Iterating the synchronized wrapper requires holding its lock; copying it lets
			// checkBlock run without the lock held.
			synchronized (this.pending) {
				snapshot = this.pending.toArray(new Long[0]);
			}
			// Budget 0 or negative flushes everything in the snapshot; otherwise e.g. budget 100
			// with 250 pending leaves 150 for later calls.
			int limit = budget <= 0 ? snapshot.length : Math.min(budget, snapshot.length);
			for (int i = 0; i < limit; i++) {
				long packed = snapshot[i];
				BlockPos pos = BlockPos.of(packed);
				// Removed before the check so a throwing position is never retried.
				this.pending.remove(packed);
				try {
					lightEngine.checkBlock(pos);
				} catch (Throwable ignored) {
					// A single bad position must not abort the rest of the batch.
				}
				// Counted even if checkBlock threw.
				done++;
			}
		} finally {
			// Reset in finally so a failure never leaves deferral permanently disabled.
			this.flushing = false;
		}
		this.flushedTotal += done;
		this.lastFlushed = done;
		return done;
	}

	/** Discards all pending updates and the registered player positions. */
	public void clear() {
		// Counters are not reset; they stay lifetime totals.
		this.pending.clear();
		this.pxa = new double[0];
		this.pya = new double[0];
		this.pza = new double[0];
	}

	public int size() {
		return this.pending.size();
	}

	/** Lifetime total of light updates deferred off the immediate path (not counting overflow drops). */
	public int deferredTotal() {
		return this.deferredTotal;
	}

	/** Lifetime total of light updates applied by queue flushes. */
	public int flushedTotal() {
		return this.flushedTotal;
	}

	/** Lifetime total of updates not deferred because the queue hit its overflow cap. */
	public int droppedTotal() {
		return this.droppedTotal;
	}

	/** Updates applied by the most recent {@link #flush} call that found pending work. */
	public int lastFlushed() {
		return this.lastFlushed;
	}

	/** Whether a flush is in progress. */
	public boolean isFlushing() {
		return this.flushing;
	}
}
