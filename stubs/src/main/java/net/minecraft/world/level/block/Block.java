// Stand-in for Minecraft's net.minecraft.world.level.block.Block (not the real class): only what ZalveNo calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String name;
    private final BlockState defaultState;

    // air: nothing there; solidRender: hides what is behind it; fullCollision: a whole-cube collision shape.
    protected Block(String name, boolean air, boolean solidRender, boolean fullCollision) {
        this.name = name;
        this.defaultState = new BlockState(this, air, solidRender, fullCollision);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    @Override
    public String toString() {
        return "Block{" + name + "}";
    }
}
