// Stand-in for Minecraft's net.minecraft.world.item.Items (not the real class): only what ZalveNo calls.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item("air");
    public static final Item COMPASS = new Item("compass");
    public static final Item CLOCK = new Item("clock");
    public static final Item RECOVERY_COMPASS = new Item("recovery_compass");

    private Items() {}
}
