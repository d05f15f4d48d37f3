/*
 * Builds, per model, a fixed array of the quads the model returns for each face plus its unculled
 * quads, each fetched with the same random seed. Callers walk indices below size() and read each
 * list by index.
 */
package dev.zalveno.zalveno.optim;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

/**
 * Cache of a model's quads per face plus the unculled list, so {@link BakedModel#getQuads} is not queried again.
 */
public final class ItemFrameQuadCache {
	private final List<BakedQuad>[] quadLists;

	@SuppressWarnings("unchecked")
	private ItemFrameQuadCache(BakedModel model, RandomSource random) {
		// Seven slots: the six Direction values in enum order, then the unculled list at index 6.
		this.quadLists = (List<BakedQuad>[]) new List[7];
		int i = 0;
		for (Direction direction : Direction.values()) {
			// Reseeding before every query keeps each list independent of earlier calls on the
			// shared random.
			random.setSeed(42L);
			this.quadLists[i++] = model.getQuads(null, direction, random);
		}
		random.setSeed(42L);
		this.quadLists[i] = model.getQuads(null, null, random);
	}

	public static ItemFrameQuadCache build(BakedModel model, RandomSource random) {
		return new ItemFrameQuadCache(model, random);
	}

	public int size() {
		return this.quadLists.length;
	}

	public List<BakedQuad> list(int index) {
		return this.quadLists[index];
	}
}
