// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState (not the real class): only what ZalveNo calls.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;

// One state per block; the block's properties decide the answers (position and level do not matter here).
public class BlockState {
    private final Block block;
    private final boolean air;
    private final boolean solidRender;
    private final boolean fullCollision;

    public BlockState(Block block, boolean air, boolean solidRender, boolean fullCollision) {
        this.block = block;
        this.air = air;
        this.solidRender = solidRender;
        this.fullCollision = fullCollision;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return air;
    }

    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        return solidRender;
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return fullCollision;
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
