// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer (not the real class): only what ZalveNo calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;

import org.joml.Vector3f;

/** Receives vertices element by element; the abstract methods are the raw elements, the rest build on them. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    /** Overlay texture coordinates. */
    VertexConsumer setUv1(int u, int v);

    /** Light map coordinates. */
    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    /** One whole vertex: position, ARGB colour, uv, overlay, light and normal. */
    default void addVertex(float x, float y, float z, int argb, float u, float v, int packedOverlay, int packedLight,
                           float normalX, float normalY, float normalZ) {
        addVertex(x, y, z)
                .setColor(argb)
                .setUv(u, v)
                .setOverlay(packedOverlay)
                .setLight(packedLight)
                .setNormal(normalX, normalY, normalZ);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f position = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(position.x(), position.y(), position.z());
    }

    /** Colour packed as ARGB. */
    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    default VertexConsumer setOverlay(int packedOverlay) {
        return setUv1(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
    }

    default VertexConsumer setLight(int packedLight) {
        return setUv2(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f normal = pose.normal().transform(x, y, z, new Vector3f());
        if (normal.lengthSquared() > 0.0F) {
            normal.normalize();
        }
        return setNormal(normal.x(), normal.y(), normal.z());
    }

    /**
     * Writes the quad's four vertices through the pose. The quad data uses the block layout, 8 ints per
     * vertex: x, y, z (float bits), colour, u, v (float bits), packed light, packed normal. Positions and
     * uvs come from the quad; colour, light and overlay are the given ones, and the normal is the quad's
     * face direction.
     */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha,
                             int packedLight, int packedOverlay) {
        int[] vertices = quad.getVertices();
        Direction direction = quad.getDirection();
        Vector3f normal = pose.normal().transform(direction.getStepX(), direction.getStepY(), direction.getStepZ(), new Vector3f());
        if (normal.lengthSquared() > 0.0F) {
            normal.normalize();
        }
        for (int base = 0; base + 8 <= vertices.length; base += 8) {
            float x = Float.intBitsToFloat(vertices[base]);
            float y = Float.intBitsToFloat(vertices[base + 1]);
            float z = Float.intBitsToFloat(vertices[base + 2]);
            float u = Float.intBitsToFloat(vertices[base + 4]);
            float v = Float.intBitsToFloat(vertices[base + 5]);
            addVertex(pose, x, y, z)
                    .setColor(red, green, blue, alpha)
                    .setUv(u, v)
                    .setOverlay(packedOverlay)
                    .setLight(packedLight)
                    .setNormal(normal.x(), normal.y(), normal.z());
        }
    }
}
