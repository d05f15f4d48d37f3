// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (not the real class): only what ZalveNo calls.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("air", true, false, false);
    public static final Block STONE = new Block("stone", false, true, true);
    public static final Block OAK_LEAVES = new LeavesBlock("oak_leaves");

    private Blocks() {}
}
