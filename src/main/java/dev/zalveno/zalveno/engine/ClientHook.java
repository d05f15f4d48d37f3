package dev.zalveno.zalveno.engine;

import org.joml.Matrix4f;

/**
 * Callbacks that ZalveNoEngine forwards to a client-side implementation. Frame and tick calls
 * reach it only while a world is loaded.
 */
public interface ClientHook {

    interface SectionSource {
        boolean isChunkLoaded(int chunkX, int chunkZ);
        int terrainHeightAt(int x, int z);
        int minSection();
        int maxSection();
        int renderDistance();
    }

    interface AabbTest {
        boolean visible(double minX, double minY, double minZ,
                        double maxX, double maxY, double maxZ);
    }

    void onFrameStart(Matrix4f modelView, Matrix4f projection);

    void onFrameEnd();

    void onClientTick();

    /**
     * A snapshot of the camera: position, view angles, field of view in degrees and the render
     * distance.
     */
    record CameraState(double x, double y, double z, float yaw, float pitch,
                         double fovDeg, int renderDistance) {
    }
}
