// Stand-in for Minecraft's net.minecraft.core.SectionPos (not the real class): only what ZalveNo calls.
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {}

    // Section coordinates packed into a long: x in 22 bits, z in 22 bits, y in 20 bits.
    public static long asLong(int x, int y, int z) {
        return ((x & 0x3FFFFFL) << 42) | ((z & 0x3FFFFFL) << 20) | (y & 0xFFFFFL);
    }
}
