// Stand-in for Minecraft's com.mojang.blaze3d.vertex.DefaultVertexFormat (not the real class): only what ZalveNo calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /** position, colour, uv, overlay, light, normal + pad. */
    public static final VertexFormat NEW_ENTITY = new VertexFormat("NEW_ENTITY", 36);
    /** position, colour, uv, light. */
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat("POSITION_COLOR_TEX_LIGHTMAP", 28);

    private DefaultVertexFormat() {
    }
}
