// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape (not the real class): only what ZalveNo calls.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
