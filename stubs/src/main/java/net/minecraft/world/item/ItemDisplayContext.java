// Stand-in for Minecraft's net.minecraft.world.item.ItemDisplayContext (not the real class): only what ZalveNo calls.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    FIXED
}
