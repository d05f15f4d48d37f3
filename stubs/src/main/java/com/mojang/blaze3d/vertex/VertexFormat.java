// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexFormat (not the real class): only what ZalveNo calls.
package com.mojang.blaze3d.vertex;

/** A named vertex layout; the stand-in keeps only its name and size. */
public class VertexFormat {
    private final String name;
    private final int vertexSize;

    VertexFormat(String name, int vertexSize) {
        this.name = name;
        this.vertexSize = vertexSize;
    }

    @Override
    public String toString() {
        return "VertexFormat[" + name + ", " + vertexSize + " bytes]";
    }

    public enum Mode {
        /**
         * Only QUADS here; Minecraft has more modes.
         */
        QUADS
    }
}
