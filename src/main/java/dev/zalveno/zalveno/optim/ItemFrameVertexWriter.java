package dev.zalveno.zalveno.optim;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Vec3i;

import org.joml.Vector3f;

/**
 * Writes a baked quad's four vertices with one packed colour, as putBulkData would with that
 * colour, without splitting the colour into floats.
 */
public final class ItemFrameVertexWriter {
    /** Ints per vertex in the block vertex format: position (3), colour, UV (2), light, normal. */
    private static final int STRIDE = 8;

    private ItemFrameVertexWriter() {
    }

    public static void write(PoseStack.Pose pose, VertexConsumer consumer, BakedQuad quad,
                             int argbColor, int packedLight, int packedOverlay) {
        int[] data = quad.getVertices();
        Vec3i face = quad.getDirection().getNormal();
        // One normal serves all four vertices, since a baked quad has a single face direction. It
        // is rotated by the pose's normal matrix and renormalised.
        Vector3f normal = pose.normal().transform(new Vector3f(face.getX(), face.getY(), face.getZ())).normalize();
        Vector3f position = new Vector3f();
        for (int vertex = 0; vertex < 4; vertex++) {
            int offset = vertex * STRIDE;
            // Ints 0 to 2 hold the position as float bits and 4 and 5 hold the UV. The colour at 3
            // is replaced by argbColor, and the light and normal ints are not read.
            pose.pose().transformPosition(Float.intBitsToFloat(data[offset]),
                    Float.intBitsToFloat(data[offset + 1]), Float.intBitsToFloat(data[offset + 2]), position);
            consumer.addVertex(position.x(), position.y(), position.z(), argbColor,
                    Float.intBitsToFloat(data[offset + 4]), Float.intBitsToFloat(data[offset + 5]),
                    packedOverlay, packedLight, normal.x(), normal.y(), normal.z());
        }
    }

    /** The frame's own block model: white, no overlay. */
    public static void writeBlock(PoseStack.Pose pose, VertexConsumer consumer, BakedQuad quad, int packedLight) {
        // -1 is 0xFFFFFFFF, opaque white in ARGB.
        write(pose, consumer, quad, -1, packedLight, OverlayTexture.NO_OVERLAY);
    }
}
