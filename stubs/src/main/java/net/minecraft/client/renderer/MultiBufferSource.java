// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Hands out one vertex consumer per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);
}
