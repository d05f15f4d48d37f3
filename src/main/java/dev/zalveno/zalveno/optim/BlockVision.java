package dev.zalveno.zalveno.optim;

import dev.zalveno.zalveno.config.ModConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Line-of-sight test through the block grid, shared by the entity, particle and chest occlusion
 * checks.
 */
public final class BlockVision {
    private BlockVision() {
    }

    /**
     * True when a block that hides what lies behind it stands on the segment. The cells are walked
     * in order along the segment; the start cell (the camera) and the end cell (the target itself)
     * are not tested. A null level hides nothing.
     */
    public static boolean isBlocked(Level level, double fromX, double fromY, double fromZ,
                                    double toX, double toY, double toZ) {
        if (level == null) return false;
        boolean leavesAreSolid = ModConfig.CLIENT.entities.leavesAreSolid.get();
        // Floor rather than a cast, so negative coordinates map to their own cell: -0.5 is cell
        // -1, where a cast would give 0.
        int x = (int) Math.floor(fromX), y = (int) Math.floor(fromY), z = (int) Math.floor(fromZ);
        int endX = (int) Math.floor(toX), endY = (int) Math.floor(toY), endZ = (int) Math.floor(toZ);
        double dx = toX - fromX, dy = toY - fromY, dz = toZ - fromZ;
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        // Distances are measured as fractions of the segment: tDelta is the fraction that crosses
        // one cell, tMax the fraction at which the next cell boundary is reached.
        double tDeltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dx);
        double tDeltaY = stepY == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dy);
        double tDeltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dz);
        // From x 0.25 to 4.25: dx is 4 and tDeltaX is 0.25. The boundary at x = 1 lies 0.75 away,
        // so tMaxX is 0.1875 of the segment.
        double tMaxX = stepX == 0 ? Double.POSITIVE_INFINITY : (stepX > 0 ? x + 1 - fromX : fromX - x) * tDeltaX;
        double tMaxY = stepY == 0 ? Double.POSITIVE_INFINITY : (stepY > 0 ? y + 1 - fromY : fromY - y) * tDeltaY;
        double tMaxZ = stepZ == 0 ? Double.POSITIVE_INFINITY : (stepZ > 0 ? z + 1 - fromZ : fromZ - z) * tDeltaZ;
        // Each step enters one neighbouring cell, so the end cell is reached after as many steps as
        // the cells lie apart along the three axes.
        int steps = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Starting at 1 and stopping below steps tests only the cells between the ends. From cell
        // 0 to cell 3 along x, steps is 3 and cells 1 and 2 are tested. Equal or adjacent cells
        // test nothing and return false.
        for (int i = 1; i < steps; i++) {
            // Strict less-than: on a tie with another axis, Y or Z steps before X.
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
            if (hides(level, pos.set(x, y, z), leavesAreSolid)) return true;
        }
        return false;
    }

    /** A full opaque cube hides; leaves hide only when they are configured as solid. */
    private static boolean hides(Level level, BlockPos pos, boolean leavesAreSolid) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof LeavesBlock) return leavesAreSolid;
        return state.isSolidRender(level, pos);
    }
}
