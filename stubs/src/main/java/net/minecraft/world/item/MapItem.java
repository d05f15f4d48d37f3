// Stand-in for Minecraft's net.minecraft.world.item.MapItem (not the real class): only what ZalveNo calls.
package net.minecraft.world.item;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapItem extends Item {
    public MapItem(String name) {
        super(name);
    }

    // The map data the stack shows, or null when it shows none or the level has no such map.
    public static MapItemSavedData getSavedData(ItemStack stack, Level level) {
        MapId id = stack.getMapId();
        return id == null || level == null ? null : level.getMapData(id);
    }
}
