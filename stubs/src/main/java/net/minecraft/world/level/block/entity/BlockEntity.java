// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity (not the real class): only what ZalveNo calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class BlockEntity {
    private final BlockPos worldPosition;
    private Level level;

    public BlockEntity(BlockPos pos) {
        this.worldPosition = pos;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    /**
     * Always null in this stub; Minecraft sets it once the block entity is placed in a level.
     */
    public Level getLevel() {
        return level;
    }
}
