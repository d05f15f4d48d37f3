// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;

/** The view volume of projection * model-view, tested against boxes relative to the camera position. */
public class Frustum {
    private final FrustumIntersection intersection = new FrustumIntersection();
    /**
     * These stay 0 here; Minecraft's prepare sets them to the camera position.
     */
    private double camX;
    private double camY;
    private double camZ;

    public boolean isVisible(AABB box) {
        return cubeInFrustum(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    private boolean cubeInFrustum(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return intersection.testAab((float) (minX - camX), (float) (minY - camY), (float) (minZ - camZ),
                (float) (maxX - camX), (float) (maxY - camY), (float) (maxZ - camZ));
    }
}
