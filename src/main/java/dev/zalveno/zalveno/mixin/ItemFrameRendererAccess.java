package dev.zalveno.zalveno.mixin;

import net.minecraft.client.renderer.entity.ItemFrameRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for the item frame renderer's private item renderer field.
 */
@Mixin(ItemFrameRenderer.class)
public interface ItemFrameRendererAccess
{
    /** Exposes the item renderer used by the item frame renderer. */
    @Accessor("itemRenderer")
    ItemRenderer zalveno$getItemRenderer();
}
