// Stand-in for Minecraft's net.minecraft.util.RandomSource (not the real class): only what ZalveNo calls.
package net.minecraft.util;

import java.util.Random;

public class RandomSource {
    private final Random random;

    public RandomSource(long seed) {
        this.random = new Random(seed);
    }

    public static RandomSource create() {
        return new RandomSource(System.nanoTime());
    }

    public void setSeed(long seed) {
        random.setSeed(seed);
    }
}
