// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine (not the real class): only what ZalveNo calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

// No light is simulated: a block check is taken and dropped.
public class LevelLightEngine {
    public void checkBlock(BlockPos pos) {
    }
}
