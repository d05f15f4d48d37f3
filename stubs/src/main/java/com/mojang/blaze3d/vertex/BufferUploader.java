// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferUploader (not the real class): only what ZalveNo calls.
package com.mojang.blaze3d.vertex;

/** Immediate-mode drawing; without a GPU, a draw only releases the mesh. */
public class BufferUploader {
    private BufferUploader() {
    }

    /** Forgets the last bound buffer (nothing is tracked in the stand-in). */
    public static void invalidate() {
    }

    public static void drawWithShader(MeshData meshData) {
        meshData.close();
    }
}
