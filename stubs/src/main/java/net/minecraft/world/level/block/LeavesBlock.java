// Stand-in for Minecraft's net.minecraft.world.level.block.LeavesBlock (not the real class): only what ZalveNo calls.
package net.minecraft.world.level.block;

// Leaves collide as a full cube but let light and sight through.
public class LeavesBlock extends Block {
    protected LeavesBlock(String name) {
        super(name, false, false, true);
    }
}
