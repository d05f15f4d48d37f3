// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderCall (not the real class): only what ZalveNo calls.
package com.mojang.blaze3d.pipeline;

/** Work queued for the render thread. */
@FunctionalInterface
public interface RenderCall {
    void execute();
}
