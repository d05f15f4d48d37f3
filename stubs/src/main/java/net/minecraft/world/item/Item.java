// Stand-in for Minecraft's net.minecraft.world.item.Item (not the real class): only what ZalveNo calls.
package net.minecraft.world.item;

public class Item {
    private final String name;

    public Item(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
