// Stand-in for Minecraft's com.mojang.blaze3d.vertex.Tesselator (not the real class): only what ZalveNo calls.
package com.mojang.blaze3d.vertex;

/** The shared builder storage for immediate drawing. */
public class Tesselator {
    private static Tesselator instance;
    private final ByteBufferBuilder buffer = new ByteBufferBuilder(786432);

    public static synchronized Tesselator getInstance() {
        // Made on first use here; Minecraft's throws until init() runs.
        if (instance == null) {
            instance = new Tesselator();
        }
        return instance;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        return new BufferBuilder(buffer, mode, format);
    }
}
