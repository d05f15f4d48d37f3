// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
