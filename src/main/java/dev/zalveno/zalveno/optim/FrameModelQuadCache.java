/*
 * Captures a baked model's quads once per face direction, plus the quads with no side, so they can
 * be read by index without calling getQuads again.
 */
package dev.zalveno.zalveno.optim;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

/** Direction-indexed block model quads sampled with a fixed seed; the last slot holds the unculled quads. */
public final class FrameModelQuadCache {
    private final List<BakedQuad>[] lists;

    @SuppressWarnings("unchecked")
    private FrameModelQuadCache(BakedModel model, RandomSource random) {
        // Seven slots: one per Direction in values() order, then index 6 for quads with a null
        // side.
        lists = new List[7];
        int i = 0;
        for (Direction dir : Direction.values()) {
            // Reseeding to the same value before each getQuads call gives every list, and every
            // rebuild, the same random state. The block state passed is null.
            random.setSeed(42L);
            lists[i++] = model.getQuads(null, dir, random);
        }
        random.setSeed(42L);
        lists[i] = model.getQuads(null, null, random);
    }

    public static FrameModelQuadCache build(BakedModel model, RandomSource random) {
        return new FrameModelQuadCache(model, random);
    }
    public int size() { return lists.length; }
    public List<BakedQuad> list(int ordinal) { return lists[ordinal]; }
}
