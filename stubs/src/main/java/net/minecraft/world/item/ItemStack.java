// Stand-in for Minecraft's net.minecraft.world.item.ItemStack (not the real class): only what ZalveNo calls.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.world.level.saveddata.maps.MapId;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private final int count;
    private final MapId mapId;

    public ItemStack(Item item, int count) {
        this(item, count, null);
    }

    // mapId: the map a filled-map stack shows (the game keeps it as a data component).
    public ItemStack(Item item, int count, MapId mapId) {
        this.item = item;
        this.count = count;
        this.mapId = mapId;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public MapId getMapId() {
        return mapId;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, mapId);
    }

    // Same item, count and map.
    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        // Only the map id stands in for the game's full component comparison.
        return a.item == b.item && a.count == b.count && Objects.equals(a.mapId, b.mapId);
    }

    @Override
    public String toString() {
        return count + " " + getItem();
    }
}
