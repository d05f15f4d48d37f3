package dev.zalveno.zalveno.optim;

import dev.zalveno.zalveno.config.ModConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Collision-resolving particle movement for the case where every solid block in
 * the swept volume is a full block: it clips the movement one axis at a time
 * against the scanned unit cubes.
 *
 * <p>It returns {@code null} whenever the caller must fall back to the vanilla
 * sweep: custom collision disabled, no movement, entity collision shapes
 * present, a non-full collision shape in the sweep, or a sweep too large to
 * scan cheaply.
 */
public final class ZalvenoParticleCollision {
	/** Largest scanned cell count handled by the loop; larger sweeps defer to vanilla. */
	private static final int MAX_FAST_SCAN_CELLS = 128;
	/**
	 * Tolerance for cell bounds and overlap tests, so a box resting exactly on a block face
	 * neither scans the next cell nor counts as overlapping it.
	 */
	private static final double EPSILON = 1.0e-7;

	/**
	 * Per-thread so concurrent callers never share the scan arrays; each call resets count before
	 * use.
	 */
	private static final ThreadLocal<ScanCache> CACHE = ThreadLocal.withInitial(ScanCache::new);

	private ZalvenoParticleCollision() {
	}

	/**
	 * Resolves {@code movement} against the solid full blocks within the swept
	 * volume, or returns {@code null} if the vanilla sweep must run instead.
	 */
	public static Vec3 resolve(Vec3 movement, AABB box, Level level, List<VoxelShape> entityShapes) {
		if (!ModConfig.CLIENT.particles.customCollision.get()
				|| !entityShapes.isEmpty() || movement.lengthSqr() == 0.0) {
			return null;
		}
		AABB swept = box.expandTowards(movement);
		// Shrinking the swept box by EPSILON before flooring keeps a face lying on an integer
		// boundary out of the neighbouring cell, e.g. maxX 3.0 scans up to cell 2, not 3.
		int minX = floor(swept.minX + EPSILON);
		int minY = floor(swept.minY + EPSILON);
		int minZ = floor(swept.minZ + EPSILON);
		int maxX = floor(swept.maxX - EPSILON);
		int maxY = floor(swept.maxY - EPSILON);
		int maxZ = floor(swept.maxZ - EPSILON);
		// Computed as long so large spans cannot overflow int before the cap check; at most 128
		// cells means ScanCache.add never passes its array bounds.
		long cells = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
		if (cells <= 0 || cells > MAX_FAST_SCAN_CELLS) {
			return null;
		}

		ScanCache cache = CACHE.get();
		cache.count = 0;
		BlockPos.MutableBlockPos position = cache.position;
		for (int x = minX; x <= maxX; x++) {
			for (int y = minY; y <= maxY; y++) {
				for (int z = minZ; z <= maxZ; z++) {
					position.set(x, y, z);
					BlockState state = level.getBlockState(position);
					if (state.isAir()) {
						continue;
					}
					// A shape other than the full unit cube (slab, fence, open
					// trapdoor, ...) breaks the sequential per-axis clip, so the
					// whole sweep defers to vanilla.
					if (!state.isCollisionShapeFullBlock(level, position)) {
						return null;
					}
					cache.add(x, y, z);
				}
			}
		}
		// No solid cells in the sweep, so the movement passes through unchanged.
		if (cache.count == 0) {
			ParticlePerformance.recordCustomCollision();
			return movement;
		}

		double dx = movement.x;
		double dy = movement.y;
		double dz = movement.z;
		// Vanilla order: Y first, then the horizontal axes by decreasing speed.
		if (dy != 0.0) {
			dy = clipY(box, dy, cache);
			if (dy != 0.0) {
				box = box.move(0.0, dy, 0.0);
			}
		}
		// The larger horizontal component is clipped first; on a tie X goes first.
		boolean zFirst = Math.abs(dx) < Math.abs(dz);
		if (zFirst && dz != 0.0) {
			dz = clipZ(box, dz, cache);
			if (dz != 0.0) {
				box = box.move(0.0, 0.0, dz);
			}
		}
		if (dx != 0.0) {
			dx = clipX(box, dx, cache);
			// When Z is clipped first the box is not moved by dx, because nothing is clipped after
			// X and the moved box would go unused.
			if (!zFirst && dx != 0.0) {
				box = box.move(dx, 0.0, 0.0);
			}
		}
		if (!zFirst && dz != 0.0) {
			dz = clipZ(box, dz, cache);
		}
		ParticlePerformance.recordCustomCollision();
		return new Vec3(dx, dy, dz);
	}

	private static double clipY(AABB box, double movement, ScanCache cache) {
		double result = movement;
		for (int i = 0; i < cache.count; i++) {
			if (!overlaps(box.minX, box.maxX, cache.x[i], cache.x[i] + 1.0)
					|| !overlaps(box.minZ, box.maxZ, cache.z[i], cache.z[i] + 1.0)) {
				continue;
			}
			// Only blocks wholly above the box (within EPSILON) limit upward motion; blocks
			// already overlapping on this axis are ignored.
			if (result > 0.0 && box.maxY <= cache.y[i] + EPSILON) {
				result = Math.min(result, cache.y[i] - box.maxY);
			} else if (result < 0.0 && box.minY >= cache.y[i] + 1.0 - EPSILON) {
				result = Math.max(result, cache.y[i] + 1.0 - box.minY);
			}
		}
		return result;
	}

	private static double clipX(AABB box, double movement, ScanCache cache) {
		double result = movement;
		for (int i = 0; i < cache.count; i++) {
			if (!overlaps(box.minY, box.maxY, cache.y[i], cache.y[i] + 1.0)
					|| !overlaps(box.minZ, box.maxZ, cache.z[i], cache.z[i] + 1.0)) {
				continue;
			}
			if (result > 0.0 && box.maxX <= cache.x[i] + EPSILON) {
				result = Math.min(result, cache.x[i] - box.maxX);
			} else if (result < 0.0 && box.minX >= cache.x[i] + 1.0 - EPSILON) {
				result = Math.max(result, cache.x[i] + 1.0 - box.minX);
			}
		}
		return result;
	}

	private static double clipZ(AABB box, double movement, ScanCache cache) {
		double result = movement;
		for (int i = 0; i < cache.count; i++) {
			if (!overlaps(box.minX, box.maxX, cache.x[i], cache.x[i] + 1.0)
					|| !overlaps(box.minY, box.maxY, cache.y[i], cache.y[i] + 1.0)) {
				continue;
			}
			if (result > 0.0 && box.maxZ <= cache.z[i] + EPSILON) {
				result = Math.min(result, cache.z[i] - box.maxZ);
			} else if (result < 0.0 && box.minZ >= cache.z[i] + 1.0 - EPSILON) {
				result = Math.max(result, cache.z[i] + 1.0 - box.minZ);
			}
		}
		return result;
	}

	private static boolean overlaps(double minA, double maxA, double minB, double maxB) {
		// Strict overlap shrunk by EPSILON, so faces that merely touch do not count as
		// overlapping.
		return maxA > minB + EPSILON && minA < maxB - EPSILON;
	}

	private static int floor(double value) {
		return (int) Math.floor(value);
	}

	/** Per-thread scan results, reused across calls to {@link #resolve}. */
	private static final class ScanCache {
		private final BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
		private final int[] x = new int[MAX_FAST_SCAN_CELLS];
		private final int[] y = new int[MAX_FAST_SCAN_CELLS];
		private final int[] z = new int[MAX_FAST_SCAN_CELLS];
		private int count;

		private void add(int blockX, int blockY, int blockZ) {
			x[count] = blockX;
			y[count] = blockY;
			z[count] = blockZ;
			count++;
		}
	}
}
