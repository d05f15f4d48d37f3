// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType (not the real class): only what ZalveNo calls.
package net.minecraft.world.level.dimension;

// minY and height bound the buildable blocks; ambientLight is the dimension's base light (0 in the overworld).
public record DimensionType(int minY, int height, float ambientLight) {
}
