// Stand-in for Minecraft's net.minecraft.util.FastColor (not the real class): only what ZalveNo calls.
package net.minecraft.util;

public final class FastColor {
    private FastColor() {}

    // Channels of a colour packed as 0xAARRGGBB.
    public static final class ARGB32 {
        private ARGB32() {}

        public static int alpha(int color) {
            return color >>> 24;
        }

        public static int red(int color) {
            return color >> 16 & 0xFF;
        }

        public static int green(int color) {
            return color >> 8 & 0xFF;
        }

        public static int blue(int color) {
            return color & 0xFF;
        }
    }
}
