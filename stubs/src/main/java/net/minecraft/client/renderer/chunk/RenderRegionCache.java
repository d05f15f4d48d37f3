// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.RenderRegionCache (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer.chunk;

public class RenderRegionCache {
}
