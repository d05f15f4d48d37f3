// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapItemSavedData (not the real class): only what ZalveNo calls.
package net.minecraft.world.level.saveddata.maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapItemSavedData {
    // 128 x 128 packed map colours, row by row.
    public final byte[] colors = new byte[128 * 128];
    /**
     * Nothing fills this list in the stub, so getDecorations is always empty.
     */
    private final List<MapDecoration> decorations = new ArrayList<>();

    public Iterable<MapDecoration> getDecorations() {
        return Collections.unmodifiableList(decorations);
    }
}
