// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    private final SectionRenderDispatcher sectionRenderDispatcher = new SectionRenderDispatcher();
    private Frustum cullingFrustum;

    public LevelRenderer() {
    }

    public SectionRenderDispatcher getSectionRenderDispatcher() {
        return sectionRenderDispatcher;
    }

    /** The culling frustum; the stand-in prepares none, so it is null. */
    public Frustum getFrustum() {
        return cullingFrustum;
    }

    /** The stand-in compiles no sections, so none are rendered. */
    public int countRenderedSections() {
        return 0;
    }

    /** The stand-in keeps no view area of sections. */
    public double getTotalSections() {
        return 0.0;
    }

    /**
     * Packed light (sky << 20 | block << 4). The stand-in has no light engine: an opaque block is dark,
     * everything else gets full sky light and no block light.
     */
    public static int getLightColor(BlockGetter level, BlockPos pos) {
        int sky = level.getBlockState(pos).isSolidRender(level, pos) ? 0 : 15;
        int block = 0;
        return sky << 20 | block << 4;
    }
}
