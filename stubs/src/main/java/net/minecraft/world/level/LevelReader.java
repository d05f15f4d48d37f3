// Stand-in for Minecraft's net.minecraft.world.level.LevelReader (not the real class): only what ZalveNo calls.
package net.minecraft.world.level;

/** Named by the entity shadow call's signature only. */
public interface LevelReader extends BlockGetter {
}
