/*
 * Checks BlockVision.isBlocked, a line-of-sight test between two points in a level. An empty level
 * or a null one doesn't block, the cells holding either end are skipped, and leaves block only
 * while leavesAreSolid is set. Stone placed across the line blocks it in either direction, and a
 * line that misses the stone stays open.
 */
package dev.zalveno.zalveno.optim;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zalveno.zalveno.TestGame;
import dev.zalveno.zalveno.config.ModConfig;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.Test;

class BlockVisionTest {
    @Test
    void wallsHideLeavesOnlyWhenSolidAndTheEndCellsDoNotCount() throws Exception {
        TestGame.host();
        // A blank level has no blocks, so the line from (0.5, 64.5, 0.5) to (10.5, 66.5, 3.5) is
        // open.
        ClientLevel level = new ClientLevel(new DimensionType(-64, 384, 0.0F), new DimensionSpecialEffects(false));
        assertFalse(BlockVision.isBlocked(level, 0.5, 64.5, 0.5, 10.5, 66.5, 3.5));
        assertFalse(BlockVision.isBlocked(null, 0.5, 64.5, 0.5, 10.5, 66.5, 3.5));

        // The target's own cell and the camera's cell are not counted.
        level.setBlock(new BlockPos(10, 66, 3), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(0, 64, 0), Blocks.STONE.defaultBlockState(), 3);
        assertFalse(BlockVision.isBlocked(level, 0.5, 64.5, 0.5, 10.5, 66.5, 3.5));

        // A leaf wall at x 5 spanning y 60 to 69 and z -5 to 9 crosses the line, which reaches x 5
        // at t = 4.5 / 10 = 0.45, so at y 65.4 and z 1.85.
        for (int y = 60; y < 70; y++) {
            for (int z = -5; z < 10; z++) level.setBlock(new BlockPos(5, y, z), Blocks.OAK_LEAVES.defaultBlockState(), 3);
        }
        assertFalse(BlockVision.isBlocked(level, 0.5, 64.5, 0.5, 10.5, 66.5, 3.5));
        ModConfig.CLIENT.entities.leavesAreSolid.set(true);
        try {
            assertTrue(BlockVision.isBlocked(level, 0.5, 64.5, 0.5, 10.5, 66.5, 3.5));
            // Backwards along the same line.
            assertTrue(BlockVision.isBlocked(level, 10.5, 66.5, 3.5, 0.5, 64.5, 0.5));
        } finally {
            ModConfig.CLIENT.entities.leavesAreSolid.set(false);
        }

        // At x 7 the line is at t = 0.65, so at y 65.8 and z 2.45, inside the cell (7, 65, 2); the
        // other two stones cover cells it touches next to it.
        level.setBlock(new BlockPos(7, 65, 1), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(7, 65, 2), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(7, 66, 2), Blocks.STONE.defaultBlockState(), 3);
        assertTrue(BlockVision.isBlocked(level, 0.5, 64.5, 0.5, 10.5, 66.5, 3.5));
        // This line stays in column x 0 and y 64 up to z 9.5, so it crosses neither the leaves nor
        // the stones, and the stone in its start cell isn't counted.
        assertFalse(BlockVision.isBlocked(level, 0.5, 64.5, 0.5, 0.5, 64.5, 9.5));
    }
}
