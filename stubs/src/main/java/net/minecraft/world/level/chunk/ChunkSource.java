// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkSource (not the real class): only what ZalveNo calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.lighting.LevelLightEngine;

public class ChunkSource {
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }
}
