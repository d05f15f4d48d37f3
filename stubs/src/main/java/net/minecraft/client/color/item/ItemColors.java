// Stand-in for Minecraft's net.minecraft.client.color.item.ItemColors (not the real class): only what ZalveNo calls.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

public class ItemColors {
    /** No tint sources are registered in the stand-in, so every layer is untinted (-1). */
    public int getColor(ItemStack stack, int tintIndex) {
        return -1;
    }
}
