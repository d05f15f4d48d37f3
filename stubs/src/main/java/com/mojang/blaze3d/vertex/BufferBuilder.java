// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferBuilder (not the real class): only what ZalveNo calls.
package com.mojang.blaze3d.vertex;

/** Collects vertices until build(); the stand-in counts them and does not keep their data. */
public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder storage;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertexCount;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder storage, VertexFormat.Mode mode, VertexFormat format) {
        this.storage = storage;
        this.mode = mode;
        this.format = format;
    }

    /** Returns null when no vertex was written; a builder can be built once. */
    public MeshData build() {
        ensureBuilding();
        building = false;
        return vertexCount == 0 ? null : new MeshData(format, mode, vertexCount);
    }

    private void ensureBuilding() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        if (storage.isClosed()) {
            throw new IllegalStateException("Buffer storage is closed");
        }
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        ensureBuilding();
        vertexCount++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}
