/*
 * Checks ItemFrameVertexWriter by feeding it one hand-built quad and recording every vertex
 * element as text. The first call goes through a pose moved 10 along x after a 90° turn about y,
 * with one packed ARGB colour, light and overlay. The second call, writeBlock, uses an identity
 * pose and is checked on its third vertex only.
 */
package dev.zalveno.zalveno.optim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

class ItemFrameVertexWriterTest {
    /** Every element written, one line per vertex. */
    private static final class Recorder implements VertexConsumer {
        final List<String> vertices = new ArrayList<>();

        /**
         * Each setter adds to the line of the latest vertex, so a setter called before any
         * addVertex would hit index -1 and throw.
         */
        private void append(String element) {
            int last = vertices.size() - 1;
            vertices.set(last, vertices.get(last) + " " + element);
        }

        /**
         * Positions and normals print to one decimal, so the expected strings compare rounded
         * values, while uvs print as plain floats.
         */
        @Override public VertexConsumer addVertex(float x, float y, float z) { vertices.add(String.format("pos %.1f %.1f %.1f", x, y, z)); return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { append("rgba " + r + "," + g + "," + b + "," + a); return this; }
        @Override public VertexConsumer setUv(float u, float v) { append("uv " + u + "," + v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { append("overlay " + u + "," + v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { append("light " + u + "," + v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { append(String.format("normal %.1f %.1f %.1f", x, y, z)); return this; }
    }

    private static int[] vertex(float x, float y, float z, float u, float v) {
        // One vertex in the 8-int block layout: position bits, colour -1 (all bits set), uv bits,
        // then zero light and normal.
        return new int[] {Float.floatToRawIntBits(x), Float.floatToRawIntBits(y), Float.floatToRawIntBits(z), -1,
                Float.floatToRawIntBits(u), Float.floatToRawIntBits(v), 0, 0};
    }

    @Test
    void writesTheFourVerticesThroughThePoseWithOneColour() {
        int[] data = new int[32];
        float[][] corners = {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}};
        for (int i = 0; i < 4; i++) {
            // The corners go round the unit square in z = 0, with u stepping 0, 0.25, 0.5, 0.75
            // and v fixed at 0.5.
            System.arraycopy(vertex(corners[i][0], corners[i][1], corners[i][2], i * 0.25f, 0.5f), 0, data, i * 8, 8);
        }
        BakedQuad quad = new BakedQuad(data, 0, Direction.SOUTH, null, true);
        PoseStack pose = new PoseStack();
        pose.translate(10, 0, 0);
        // With translate then rotate, corner (1,0,0) turns to (0,0,-1) and lands at (10,0,-1), and
        // the SOUTH normal (0,0,1) turns to (1,0,0).
        pose.mulPose(Axis.YP.rotationDegrees(90));

        Recorder out = new Recorder();
        // 0x80FF4020 unpacks to alpha 128, red 255, green 64 and blue 32, and light 0x00F000A0 to
        // 160 in the low half and 240 in the high half.
        ItemFrameVertexWriter.write(pose.last(), out, quad, 0x80FF4020, 0x00F000A0, OverlayTexture.NO_OVERLAY);
        assertEquals(List.of(
                "pos 10.0 0.0 0.0 rgba 255,64,32,128 uv 0.0,0.5 overlay 0,10 light 160,240 normal 1.0 0.0 0.0",
                "pos 10.0 0.0 -1.0 rgba 255,64,32,128 uv 0.25,0.5 overlay 0,10 light 160,240 normal 1.0 0.0 0.0",
                "pos 10.0 1.0 -1.0 rgba 255,64,32,128 uv 0.5,0.5 overlay 0,10 light 160,240 normal 1.0 0.0 0.0",
                "pos 10.0 1.0 0.0 rgba 255,64,32,128 uv 0.75,0.5 overlay 0,10 light 160,240 normal 1.0 0.0 0.0"),
                out.vertices);

        Recorder block = new Recorder();
        // Light 0x00F000F0 gives 240,240, and the expected vertex is white with the unrotated
        // SOUTH normal.
        ItemFrameVertexWriter.writeBlock(new PoseStack().last(), block, quad, 0x00F000F0);
        assertEquals("pos 1.0 1.0 0.0 rgba 255,255,255,255 uv 0.5,0.5 overlay 0,10 light 240,240 normal 0.0 0.0 1.0", block.vertices.get(2));
    }
}
