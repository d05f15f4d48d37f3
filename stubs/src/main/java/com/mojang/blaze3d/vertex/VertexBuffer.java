// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexBuffer (not the real class): only what ZalveNo calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/** A GPU vertex buffer; the stand-in remembers how many vertices were uploaded and whether it is closed. */
public class VertexBuffer implements AutoCloseable {
    private final Usage usage;
    private int vertexCount;
    private boolean invalid;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    /** Takes the mesh's vertices and releases the mesh. */
    public void upload(MeshData meshData) {
        if (!invalid) {
            vertexCount = meshData.vertexCount;
        }
        meshData.close();
    }

    public void bind() {
    }

    public static void unbind() {
    }

    /**
     * Draws nothing here; Minecraft's draws the bound buffer with the given shader.
     */
    public void drawWithShader(Matrix4f modelViewMatrix, Matrix4f projectionMatrix, ShaderInstance shader) {
    }

    public boolean isInvalid() {
        return invalid;
    }

    @Override
    public void close() {
        invalid = true;
        vertexCount = 0;
    }

    @Override
    public String toString() {
        return "VertexBuffer[" + usage + ", " + vertexCount + " vertices" + (invalid ? ", closed" : "") + "]";
    }

    public enum Usage {
        STATIC
    }
}
