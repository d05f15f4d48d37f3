package dev.zalveno.zalveno.optim;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;

/** Cached render model for an item shown in an item frame, with the stack's signature. */
public record ItemFrameModelCacheEntry(ItemStack stack, int signature, BakedModel model) {
}
