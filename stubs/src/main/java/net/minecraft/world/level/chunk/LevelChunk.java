// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk (not the real class): only what ZalveNo calls.
package net.minecraft.world.level.chunk;

public class LevelChunk {
    private final int x;
    private final int z;
    private final boolean empty;

    // empty: the chunk is not loaded (the game hands out an empty chunk then).
    public LevelChunk(int x, int z, boolean empty) {
        this.x = x;
        this.z = z;
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }

    @Override
    public String toString() {
        return "LevelChunk[" + x + ", " + z + (empty ? ", empty]" : "]");
    }
}
