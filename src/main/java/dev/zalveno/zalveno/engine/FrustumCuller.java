/*
 * Builds six world-space clipping planes from a combined view-projection matrix and tests
 * section-aligned boxes against them. planesOf unprojects the clip-space corners for two depth
 * conventions and keeps the set whose planes enclose the camera. visible then drops a box only
 * when it lies wholly behind some plane. A null plane array keeps every box.
 */
package dev.zalveno.zalveno.engine;

import dev.zalveno.zalveno.config.ModConfig;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class FrustumCuller {

    private FrustumCuller() {
    }

    /**
     * Returns null when viewProj is null or neither depth range yields planes. Otherwise the -1..1
     * result wins unless only the zero-to-one planes contain the camera.
     */
    public static float[] planesOf(Matrix4f viewProj, double camX, double camY, double camZ) {
        if (viewProj == null) return null;
        // try the OpenGL depth range first, then zero-to-one; prefer whichever contains the camera
        float[] openGl = planesWithRange(viewProj, -1f, 1f, camX, camY, camZ);
        if (openGl != null && contains(openGl, camX, camY, camZ)) return openGl;
        float[] zeroToOne = planesWithRange(viewProj, 0f, 1f, camX, camY, camZ);
        if (zeroToOne != null && contains(zeroToOne, camX, camY, camZ)) return zeroToOne;
        return openGl != null ? openGl : zeroToOne;
    }

    private static boolean contains(float[] planes, double x, double y, double z) {

        // The negative tolerance still counts the camera as inside when it sits up to 0.001 units
        // behind a plane, which absorbs float error when it lies on the near plane.
        final float eps = -1.0e-3f;
        for (int i = 0; i < 6; i++) {
            int o = i * 4;
            if (planes[o] * x + planes[o + 1] * y + planes[o + 2] * z + planes[o + 3] < eps) {
                return false;
            }
        }
        return true;
    }

    private static float[] planesWithRange(Matrix4f viewProj, float zNear, float zFar,
                                             double camX, double camY, double camZ) {
        float[] result = new float[24];
        Matrix4f inv = new Matrix4f(viewProj).invert();

        // unproject the eight NDC corners
        Vector3f[] c = new Vector3f[8];
        for (int i = 0; i < 8; i++) {
            // Index bits pick the corner: bit 2 sets x, bit 1 sets y, and bit 0 chooses near (0)
            // or far (1). For example, i = 5 is x=+1, y=-1, far.
            int bx = (i & 4) != 0 ? 1 : 0;
            int by = (i & 2) != 0 ? 1 : 0;
            int bz = (i & 1) != 0 ? 1 : 0;
            Vector3f p = new Vector3f(bx * 2 - 1, by * 2 - 1, bz == 0 ? zNear : zFar);
            inv.transformProject(p);
            c[i] = p;
        }

        Vector3f center = new Vector3f();
        for (Vector3f p : c) center.add(p);
        center.mul(0.125f);

        // A NaN in any corner makes the average NaN, so this one check rejects the whole range.
        if (Float.isNaN(center.x) || Float.isNaN(center.y) || Float.isNaN(center.z)) return null;

        // reject the range if the near corners are not all closer to the camera than the far ones
        double maxNear = 0, minFar = Double.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            double d = c[i].distance((float) camX, (float) camY, (float) camZ);
            if ((i & 1) == 0) maxNear = Math.max(maxNear, d);
            else minFar = Math.min(minFar, d);
        }
        // The negated comparison also rejects NaN distances. Even indices are the near corners.
        if (!(maxNear < minFar)) return null;

        // Corner triples 0,1,2 and 4,5,6 span the x sides, 0,1,4 and 2,3,6 the y sides, 0,2,4 the
        // near face and 1,3,5 the far face.
        face(result, 0, c, center, 0, 1, 2);
        face(result, 1, c, center, 4, 5, 6);
        face(result, 2, c, center, 0, 1, 4);
        face(result, 3, c, center, 2, 3, 6);
        face(result, 4, c, center, 0, 2, 4);
        face(result, 5, c, center, 1, 3, 5);
        return result;
    }

    private static void face(float[] out, int index, Vector3f[] c, Vector3f center,
                               int a, int b, int d) {
        Vector3f ab = new Vector3f(c[b]).sub(c[a]);
        Vector3f ad = new Vector3f(c[d]).sub(c[a]);
        Vector3f n = new Vector3f(ab).cross(ad);
        // Collapsed corners give a zero cross product that would normalize to NaN, so a fixed unit
        // normal is used instead.
        if (n.lengthSquared() < 1e-12f) n.set(0, 0, 1);
        n.normalize();
        float w = -n.dot(c[a]);

        // orient the plane so the frustum center lies on its positive side
        if (n.dot(center) + w < 0) {
            n.negate();
            w = -w;
        }
        int o = index * 4;
        out[o] = n.x;
        out[o + 1] = n.y;
        out[o + 2] = n.z;
        out[o + 3] = w;
    }

    public static boolean visible(float[] planes, int cx, int cy, int cz, int pad) {
        if (planes == null) return true;
        // Inputs are section indices scaled by 16 blocks, and pad grows the box by that many
        // sections per side. So cx=2 with pad=1 spans x 16 to 64.
        double p = pad * 16.0;
        double x0 = cx * 16.0 - p, y0 = cy * 16.0 - p, z0 = cz * 16.0 - p;
        double x1 = cx * 16.0 + 16.0 + p, y1 = cy * 16.0 + 16.0 + p, z1 = cz * 16.0 + 16.0 + p;
        for (int i = 0; i < 6; i++) {
            int o = i * 4;
            float a = planes[o], b = planes[o + 1], c = planes[o + 2], d = planes[o + 3];

            // test the box corner farthest along the plane normal
            double px = a > 0 ? x1 : x0, py = b > 0 ? y1 : y0, pz = c > 0 ? z1 : z0;

            // Only the corner farthest along the normal is tested, so boxes near frustum edges can
            // still pass.
            if (a * px + b * py + c * pz + d < 0) return false;
        }
        return true;
    }

    public static int pad() {
        return ModConfig.CLIENT.render.planPadding.get();
    }
}
