// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor (not the real class): only what ZalveNo calls.
package net.minecraft.world.level.material;

public class MapColor {
    private static final MapColor[] BY_ID = new MapColor[64];
    // Brightness scales, out of 255, for the low 2 bits of a packed id.
    private static final int[] BRIGHTNESS = {180, 220, 255, 135};

    /**
     * Only five colours exist in this stub, so any other id gives 0; Minecraft defines many more.
     */
    public static final MapColor NONE = new MapColor(0, 0x000000);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor PLANT = new MapColor(7, 0x007C00);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);

    private final int col;

    private MapColor(int id, int col) {
        this.col = col;
        BY_ID[id] = this;
    }

    // A packed id is colour id * 4 + brightness; the result is 0xAABBGGRR, fully clear for id 0 or an unknown id.
    public static int getColorFromPackedId(int packedId) {
        int id = (packedId & 0xFF) >> 2;
        MapColor color = BY_ID[id];
        if (id == 0 || color == null) return 0;
        int scale = BRIGHTNESS[packedId & 3];
        int r = (color.col >> 16 & 0xFF) * scale / 255;
        int g = (color.col >> 8 & 0xFF) * scale / 255;
        int b = (color.col & 0xFF) * scale / 255;
        return 0xFF000000 | b << 16 | g << 8 | r;
    }
}
