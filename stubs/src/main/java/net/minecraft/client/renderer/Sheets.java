// Stand-in for Minecraft's net.minecraft.client.renderer.Sheets (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.texture.TextureAtlas;

public class Sheets {
    private static final RenderType SOLID_BLOCK_SHEET = RenderType.create("entity_solid",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, TextureAtlas.LOCATION_BLOCKS);

    private Sheets() {
    }

    public static RenderType solidBlockSheet() {
        return SOLID_BLOCK_SHEET;
    }
}
