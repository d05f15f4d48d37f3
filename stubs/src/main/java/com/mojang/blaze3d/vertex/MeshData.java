// Stand-in for Minecraft's com.mojang.blaze3d.vertex.MeshData (not the real class): only what ZalveNo calls.
package com.mojang.blaze3d.vertex;

/** A finished batch of vertices, as built by a BufferBuilder. */
public class MeshData implements AutoCloseable {
    final VertexFormat format;
    final VertexFormat.Mode mode;
    final int vertexCount;
    private boolean closed;

    MeshData(VertexFormat format, VertexFormat.Mode mode, int vertexCount) {
        this.format = format;
        this.mode = mode;
        this.vertexCount = vertexCount;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return "MeshData[" + vertexCount + " vertices, " + mode + ", " + format + (closed ? ", closed" : "") + "]";
    }
}
