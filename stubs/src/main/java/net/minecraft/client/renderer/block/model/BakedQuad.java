// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.BakedQuad (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/**
 * One baked face. The vertex data uses the block layout, 8 ints per vertex (4 vertices): x, y, z as float
 * bits, colour (ABGR), u, v as float bits, packed light, packed normal.
 */
public class BakedQuad {
    private final int[] vertices;
    private final int tintIndex;
    private final Direction direction;

    /**
     * The sprite and shade are dropped here; Minecraft's quad keeps both.
     */
    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
    }

    public int[] getVertices() {
        return vertices;
    }

    /** A tint index of -1 means untinted. */
    public boolean isTinted() {
        return tintIndex != -1;
    }

    public int getTintIndex() {
        return tintIndex;
    }

    public Direction getDirection() {
        return direction;
    }
}
