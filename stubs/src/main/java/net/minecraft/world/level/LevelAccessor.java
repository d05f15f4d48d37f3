// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor (not the real class): only what ZalveNo calls.
package net.minecraft.world.level;

public interface LevelAccessor extends BlockGetter {
    boolean isClientSide();
}
