/*
 * buildIfNeeded scores every in-range entity by distance and view direction, keeps the best ones
 * in a fixed-size max-heap, then tops the result up with ids allowed last time; isRenderAllowed
 * reads that set. The heap size shrinks with a smoothed frame time when adaptive mode is on. The
 * occluded set is built separately and lazily by isOccludedByEntity. clear resets both, and the
 * next buildIfNeeded call then rebuilds at once.
 */
package dev.zalveno.zalveno.client;

import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Picks up to a budget of nearby, in-view entities allowed to render, rebuilt at most every 50 ms
 * unless the camera moves or turns, and the entities hidden behind nearer ones.
 */
public final class EntityOcclusion {
	private static final long UPDATE_NANOS = 50_000_000L;
	private static final int MIN_BUDGET = 8;
	/**
	 * Entities allowed last build get 16% off their priority, so two near-equal entities don't
	 * swap in and out each rebuild.
	 */
	private static final double STICKY_SCORE_MULTIPLIER = 0.84;

	private final IntOpenHashSet allowed = new IntOpenHashSet();
	private final IntOpenHashSet previousAllowed = new IntOpenHashSet();
	private int[] heapIds = new int[64];
	private double[] heapScores = new double[64];
	private int heapSize;
	private long lastBuildNanos;
	/**
	 * Negative means unset; computeBudget then seeds the average with the current frame time.
	 */
	private double smoothedFrameMs = -1.0;
	/**
	 * NaN means no build yet, which makes both movedEnough and turnedEnough true.
	 */
	private double lastCameraX = Double.NaN, lastCameraY = Double.NaN, lastCameraZ = Double.NaN;
	private double lastLookX, lastLookY, lastLookZ;
	private int lastTested;
	private int lastVisible;
	private final IntOpenHashSet occluded = new IntOpenHashSet();
	private boolean occlusionBuilt;
	private long lastOcclusionNanos;

	public void buildIfNeeded() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null) { clear(); return; }

		int budget = ModConfig.CLIENT.entities.maxPerFrame.get();
		// A zero or negative budget empties the set, so only the player's own entity outside first
		// person stays allowed.
		if (budget <= 0) {
			allowed.clear();
			lastTested = 0;
			lastVisible = 0;
			return;
		}

		Vec3 camera = mc.player.getEyePosition();
		double[] look = VanillaBridge.viewVector(mc);
		// Without a view vector the look direction defaults to (0, 0, 1).
		double lx = look == null ? 0 : look[0], ly = look == null ? 0 : look[1], lz = look == null ? 1 : look[2];
		long now = System.nanoTime();
		// 0.0625 is 0.25 squared, so moving more than a quarter block forces a rebuild; for unit
		// look vectors a dot below 0.998 is a turn of about 3.6 degrees.
		boolean movedEnough = Double.isNaN(lastCameraX) || squared(camera.x - lastCameraX, camera.y - lastCameraY, camera.z - lastCameraZ) > 0.0625;
		boolean turnedEnough = Double.isNaN(lastCameraX) || lx * lastLookX + ly * lastLookY + lz * lastLookZ < 0.998;
		if (!movedEnough && !turnedEnough && now - lastBuildNanos < UPDATE_NANOS) return;

		lastBuildNanos = now;
		lastCameraX = camera.x; lastCameraY = camera.y; lastCameraZ = camera.z;
		lastLookX = lx; lastLookY = ly; lastLookZ = lz;
		budget = computeBudget(budget);
		ensureHeapCapacity(budget);
		heapSize = 0;
		lastTested = 0;
		previousAllowed.clear();
		// Snapshot taken before rebuilding, used both for the sticky discount and the top-up
		// below.
		previousAllowed.addAll(allowed);
		double maxDistance = ModConfig.CLIENT.entities.renderDistance.get();
		double maxDistanceSq = maxDistance * maxDistance;
		Iterable<Entity> entities = VanillaBridge.entityIterable(mc.level);
		// With no entity list the previous allowed set is kept unchanged.
		if (entities == null) return;
		for (Entity entity : entities) {
			if (entity == mc.player || entity.isSpectator() || entity.noCulling) continue;
			double dx = entity.getX() - camera.x;
			// Distance is measured to the middle of the bounding box height.
			double dy = entity.getY() + entity.getBbHeight() * 0.5 - camera.y;
			double dz = entity.getZ() - camera.z;
			double distanceSq = dx * dx + dy * dy + dz * dz;
			if (distanceSq > maxDistanceSq) continue;
			lastTested++;
			// Lower priority is better: near entities in front of the camera win.
			double alignment = distanceSq < 1.0e-6 ? 1.0 : (dx * lx + dy * ly + dz * lz) / Math.sqrt(distanceSq);
			// The factor runs from 1.0 straight ahead to 1.3 straight behind: at 10 blocks, 100
			// ahead versus 130 behind, or 84 ahead if previously allowed.
			double priority = distanceSq * (1.15 - 0.15 * alignment);
			if (previousAllowed.contains(entity.getId())) priority *= STICKY_SCORE_MULTIPLIER;
			offer(entity.getId(), priority, budget);
		}
		allowed.clear();
		for (int i = 0; i < heapSize; i++) allowed.add(heapIds[i]);
		// Allowed may exceed the budget: 32 gives a cap of 40, 100 gives 125. The extra ids come
		// from last build in hash-set order.
		int stickyBudget = budget + Math.max(8, budget / 4);
		IntIterator previous = previousAllowed.iterator();
		while (allowed.size() < stickyBudget && previous.hasNext()) allowed.add(previous.nextInt());
		lastVisible = heapSize;
	}

	private int computeBudget(int configuredBudget) {
		ZalveNoEngine engine = ZalveNoEngine.get();
		// Falls back to 16.7 ms when the engine or its frame stat is missing; the average updates
		// even when adaptive mode is off.
		double frameMs = engine == null || engine.stats.lastFrameMs <= 0.0 ? 16.7 : engine.stats.lastFrameMs;
		smoothedFrameMs = smoothedFrameMs < 0.0 ? frameMs : smoothedFrameMs * 0.85 + frameMs * 0.15;
		if (!ModConfig.CLIENT.entities.adaptiveDistance.get()) return configuredBudget;
		// At 16 ms the scale is 0.5, so 64 becomes 32; at 80 ms it clamps to 0.15, giving
		// ceil(9.6) = 10, never below 8 unless the configured value is lower.
		double scale = Math.max(0.15, Math.min(1.0, 8.0 / smoothedFrameMs));
		return Math.min(configuredBudget, Math.max(MIN_BUDGET, (int) Math.ceil(configuredBudget * scale)));
	}
	// Max-heap on score: keeps the lowest-scored entities up to capacity.
	private void offer(int id, double score, int capacity) {
		if (heapSize < capacity) { heapIds[heapSize] = id; heapScores[heapSize] = score; siftUp(heapSize++); return; }
		// With the heap full, the root is the worst kept score, and a newcomer replaces it only if
		// strictly lower.
		if (score >= heapScores[0]) return;
		heapIds[0] = id; heapScores[0] = score; siftDown(0);
	}
	private void siftUp(int index) {
		while (index > 0) {
			int parent = (index - 1) >>> 1;
			if (heapScores[parent] >= heapScores[index]) return;
			swap(parent, index);
			index = parent;
		}
	}
	private void siftDown(int index) {
		while (true) {
			int left = index * 2 + 1;
			if (left >= heapSize) return;
			int right = left + 1;
			// Follows the larger child so the parent stays at least as large as both children.
			int largest = right < heapSize && heapScores[right] > heapScores[left] ? right : left;
			if (heapScores[index] >= heapScores[largest]) return;
			swap(index, largest);
			index = largest;
		}
	}
	private void swap(int a, int b) {
		int id = heapIds[a]; heapIds[a] = heapIds[b]; heapIds[b] = id;
		double score = heapScores[a]; heapScores[a] = heapScores[b]; heapScores[b] = score;
	}
	private static double squared(double x, double y, double z) { return x * x + y * y + z * z; }
	private void ensureHeapCapacity(int capacity) {
		if (capacity <= heapIds.length) return;
		// Power-of-two growth: a capacity of 100 gives 128.
		int next = Integer.highestOneBit(capacity - 1) << 1;
		heapIds = Arrays.copyOf(heapIds, next);
		heapScores = Arrays.copyOf(heapScores, next);
	}

	/**
	 * An entity farther from the camera than entityOcclusionMinDistance is occluded when the bounding
	 * box of a nearer entity crosses the line from the camera to its centre. The occluded set is
	 * rebuilt at most every entityOcclusionIntervalMs, and clear() empties it.
	 */
	public boolean isOccludedByEntity(int entityId) {
		long now = System.nanoTime();
		// The interval is in milliseconds, converted to nanoseconds; the first call after clear
		// always builds.
		if (!occlusionBuilt || now - lastOcclusionNanos >= ModConfig.CLIENT.entities.entityOcclusionIntervalMs.get() * 1_000_000L) {
			occlusionBuilt = true;
			lastOcclusionNanos = now;
			buildOccluded();
		}
		return occluded.contains(entityId);
	}

	private void buildOccluded() {
		occluded.clear();
		Minecraft mc = Minecraft.getInstance();
		Iterable<Entity> entities = mc.player == null ? null : VanillaBridge.entityIterable(mc.level);
		if (entities == null) return;
		Vec3 camera = mc.player.getEyePosition();
		// Skips what buildIfNeeded skips. Nearest first, so each entity is tested only against the
		// ones before it.
		List<Entity> nearestFirst = new ArrayList<>();
		for (Entity entity : entities) if (entity != mc.player && !entity.isSpectator() && !entity.noCulling) nearestFirst.add(entity);
		// Sorting makes each pass compare an entity only with nearer ones, about n²/2 box tests in
		// total.
		nearestFirst.sort(Comparator.comparingDouble(entity -> distanceSq(centre(entity), camera)));
		double minDistance = ModConfig.CLIENT.entities.entityOcclusionMinDistance.get();
		for (int i = 0; i < nearestFirst.size(); i++) {
			Vec3 centre = centre(nearestFirst.get(i));
			// Entities within the minimum distance are never marked occluded but can still occlude
			// farther ones.
			if (distanceSq(centre, camera) <= minDistance * minDistance) continue;
			for (int j = 0; j < i; j++) {
				// clip reports a hit when the segment from the camera to the centre crosses the
				// nearer entity's box; one hit is enough.
				if (nearestFirst.get(j).getBoundingBox().clip(camera, centre).isPresent()) {
					occluded.add(nearestFirst.get(i).getId());
					break;
				}
			}
		}
	}

	private static Vec3 centre(Entity entity) { return new Vec3(entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ()); }
	private static double distanceSq(Vec3 a, Vec3 b) { return squared(a.x - b.x, a.y - b.y, a.z - b.z); }

	public boolean isRenderAllowed(int entityId) {
		Minecraft mc = Minecraft.getInstance();
		// The player is skipped when building the set, so in third person it is allowed here
		// directly.
		if (mc.player != null && mc.player.getId() == entityId && !mc.options.getCameraType().isFirstPerson()) return true;
		return allowed.contains(entityId);
	}

	public int allowedCount() { return allowed.size(); }
	public int testedCount() { return lastTested; }
	public int visibleCount() { return lastVisible; }

	public void clear() {
		allowed.clear();
		previousAllowed.clear();
		heapSize = 0;
		lastBuildNanos = 0L;
		smoothedFrameMs = -1.0;
		// Resetting the camera to NaN forces the next buildIfNeeded to rebuild regardless of
		// timing.
		lastCameraX = Double.NaN;
		lastTested = 0;
		lastVisible = 0;
		occluded.clear();
		occlusionBuilt = false;
	}
}
