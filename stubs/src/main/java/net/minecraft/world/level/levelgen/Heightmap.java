// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap (not the real class): only what ZalveNo calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    private Heightmap() {}

    /**
     * Holds only one of Minecraft's heightmap types.
     */
    public enum Types {
        // One above the highest block that is not air.
        WORLD_SURFACE
    }
}
