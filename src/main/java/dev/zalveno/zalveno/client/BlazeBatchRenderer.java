/*
 * Draws distant blazes as one CPU-built vertex batch instead of one model each. Each frame,
 * beginFrame empties the queue, shouldTakeOver decides per blaze whether it is far enough and
 * visible, and submit stores its camera-relative position, light, age and detail flag in parallel
 * arrays. Then render, called from BlazeBatchRenderEvents after entities, emits every queued blaze
 * as textured cubes into one QUADS buffer and draws it once. The single INSTANCE owns these
 * arrays, so submits and render must run in that order within one frame.
 */
package dev.zalveno.zalveno.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.zalveno.zalveno.Zalveno;
import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.optim.EntityPerformance;

import java.util.Arrays;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.monster.Blaze;

public final class BlazeBatchRenderer {
    public static final BlazeBatchRenderer INSTANCE = new BlazeBatchRenderer();
    private static final ResourceLocation BLAZE_TEXTURE = ResourceLocation.withDefaultNamespace("textures/entity/blaze.png");
    /**
     * Hard cap on queued blazes per frame; submit refuses past it, which also bounds the arrays at
     * 8192 slots.
     */
    private static final int MAX_BLAZES = 8192;

    /**
     * Parallel arrays indexed 0..count-1, one slot per queued blaze; they start at 256 and only
     * grow.
     */
    private double[] x = new double[256], y = new double[256], z = new double[256];
    private float[] age = new float[256];
    private int[] light = new int[256];
    private boolean[] simplified = new boolean[256];
    private int count;

    private BlazeBatchRenderer() {}

    public void beginFrame() { count = 0; }

    /**
     * Takes a blaze only when the feature is on, it is visible and not riding, it is at least
     * blazeBatchDistance away, and it would be drawn: noCulling forces it, otherwise shouldRender
     * and the frustum test must both pass.
     */
    public boolean shouldTakeOver(Blaze blaze, Frustum frustum, double camX, double camY, double camZ) {
        if (!ModConfig.CLIENT.entities.blazeBatchRenderer.get()
                || blaze.isInvisible()
                || blaze.isPassenger()) {
            return false;
        }

        // Distance is measured to the middle of the bounding box height and compared squared; with
        // a limit of 32, a blaze 30 blocks away gives 900 < 1024 and is left to normal rendering.
        double dx = blaze.getX() - camX;
        double dy = blaze.getY() + blaze.getBbHeight() * 0.5D - camY;
        double dz = blaze.getZ() - camZ;
        double limit = ModConfig.CLIENT.entities.blazeBatchDistance.get();
        if (dx * dx + dy * dy + dz * dz < limit * limit) return false;

        return blaze.noCulling
                || (blaze.shouldRender(camX, camY, camZ)
                && frustum.isVisible(blaze.getBoundingBoxForCulling()));
    }

    public boolean submit(double relativeX, double relativeY, double relativeZ,
                          int packedLight, int tickCount, boolean useSimplifiedProxy) {
        // A false result tells the caller this blaze was not queued.
        if (count >= MAX_BLAZES) return false;
        ensureCapacity(count + 1);
        x[count] = relativeX; y[count] = relativeY; z[count] = relativeZ;
        age[count] = tickCount; light[count] = packedLight;
        simplified[count] = useSimplifiedProxy;
        count++;
        return true;
    }

    public void render(PoseStack poseStack) {
        // An empty frame still reports a zero count with the current time.
        if (count == 0) {
            EntityPerformance.recordBlazeBatch(0, System.nanoTime());
            return;
        }

        int submitted = count;
        long startedAt = System.nanoTime();
        try {
            // All blazes share one texture and render type, so one state setup and one draw cover
            // the whole batch.
            RenderType type = RenderType.entityCutoutNoCull(BLAZE_TEXTURE);
            type.setupRenderState();
            BufferBuilder buffer = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
            PoseStack.Pose pose = poseStack.last();
            for (int i = 0; i < count; i++) {
                emitBlaze(buffer, pose, (float) x[i], (float) y[i], (float) z[i], age[i], light[i], simplified[i]);
            }
            MeshData mesh = buffer.build();
            // A null mesh is skipped rather than drawn.
            if (mesh != null) BufferUploader.drawWithShader(mesh);
            type.clearRenderState();
        } catch (Throwable throwable) {
            Zalveno.LOGGER.warn("[ZalveNo] Blaze batch renderer failed; vanilla rendering will resume next frame.", throwable);
            // Turning blazeBatchRenderer off makes shouldTakeOver reject every blaze from then on.
            ModConfig.CLIENT.entities.blazeBatchRenderer.set(false);
        } finally {
            EntityPerformance.recordBlazeBatch(submitted, startedAt);
            // Resetting here drops the queue even after a failure, so stale entries never reach
            // the next frame.
            count = 0;
        }
    }

    private void emitBlaze(VertexConsumer out, PoseStack.Pose pose,
                           float x, float y, float z, float age, int packedLight, boolean simple) {
        // Coordinates are camera-relative blocks; the head is a 1-block cube centred at baseY + 1.
        float baseY = y + 0.5F;
        emitCube(out, pose, x, baseY + 1.0F, z, 0.5F, 0.5F, 0.5F, 0, 0, 8, 8, packedLight);
        // The simplified proxy replaces the rods with three shrinking slabs; the middle one moves
        // opposite the other two, e.g. age 10 gives sin(1.5) * 0.08 ≈ 0.08 up for the outer slabs
        // and down for the middle.
        if (simple) {
            float wobble = Mth.sin(age * 0.15F) * 0.08F;
            emitCube(out, pose, x, baseY + 0.42F + wobble, z, 0.46F, 0.19F, 0.46F, 0, 16, 2, 8, packedLight);
            emitCube(out, pose, x, baseY + 0.76F - wobble, z, 0.35F, 0.19F, 0.35F, 0, 16, 2, 8, packedLight);
            emitCube(out, pose, x, baseY + 1.16F + wobble, z, 0.25F, 0.19F, 0.25F, 0, 16, 2, 8, packedLight);
            return;
        }

        // Full detail: three rings of four rods at radii 0.56, 0.44 and 0.31, spaced 1 radian
        // apart and spinning at their own rate and direction; each rod also bobs by up to 0.0625
        // with a cosine offset by its index.
        float angle = age * (float) Math.PI * -0.1F;
        for (int i = 0; i < 4; i++) {
            emitRod(out, pose, x + Mth.cos(angle) * 0.56F,
                    baseY + 0.38F + Mth.cos((i * 2.0F + age) * 0.25F) * 0.0625F,
                    z + Mth.sin(angle) * 0.56F, packedLight);
            angle += 1.0F;
        }
        angle = 0.7853982F + age * (float) Math.PI * 0.03F;
        for (int i = 4; i < 8; i++) {
            emitRod(out, pose, x + Mth.cos(angle) * 0.44F,
                    baseY + 0.63F + Mth.cos((i * 2.0F + age) * 0.25F) * 0.0625F,
                    z + Mth.sin(angle) * 0.44F, packedLight);
            angle += 1.0F;
        }
        angle = 0.47123894F + age * (float) Math.PI * -0.05F;
        for (int i = 8; i < 12; i++) {
            emitRod(out, pose, x + Mth.cos(angle) * 0.31F,
                    baseY + 1.19F + Mth.cos((i * 1.5F + age) * 0.5F) * 0.0625F,
                    z + Mth.sin(angle) * 0.31F, packedLight);
            angle += 1.0F;
        }
    }

    /**
     * A rod is a 1/8 x 1 x 1/8 column whose base rests at y, shifted by 1/16 in x and z.
     */
    private static void emitRod(VertexConsumer out, PoseStack.Pose pose, float x, float y, float z, int light) {
        emitCube(out, pose, x + 0.0625F, y + 0.5F, z + 0.0625F,
                0.0625F, 0.5F, 0.0625F, 0, 16, 2, 8, light);
    }

    /**
     * Builds an axis-aligned box from a centre and half extents; texel positions are divided by a
     * 64x32 sheet, so textureX 8 gives u 0.125 and textureY 16 gives v 0.5.
     */
    private static void emitCube(VertexConsumer out, PoseStack.Pose pose,
                                 float centerX, float centerY, float centerZ,
                                 float halfX, float halfY, float halfZ,
                                 float textureX, float textureY,
                                 float textureWidth, float textureHeight, int light) {
        float x0 = centerX - halfX, x1 = centerX + halfX;
        float y0 = centerY - halfY, y1 = centerY + halfY;
        float z0 = centerZ - halfZ, z1 = centerZ + halfZ;
        float u0 = textureX / 64.0F, u1 = (textureX + textureWidth) / 64.0F;
        float v0 = textureY / 32.0F, v1 = (textureY + textureHeight) / 32.0F;

        // Every face passes v0 and v1 swapped, so its bottom edge samples the larger v; each
        // normal is the face's outward axis.
        quad(out, pose, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, u0, v1, u1, v0, 0, 0, 1, light);
        quad(out, pose, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, u0, v1, u1, v0, 0, 0, -1, light);
        quad(out, pose, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, u0, v1, u1, v0, -1, 0, 0, light);
        quad(out, pose, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, u0, v1, u1, v0, 1, 0, 0, light);
        quad(out, pose, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, u0, v1, u1, v0, 0, 1, 0, light);
        quad(out, pose, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, u0, v1, u1, v0, 0, -1, 0, light);
    }

    private static void quad(VertexConsumer out, PoseStack.Pose pose,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float u0, float v0, float u1, float v1,
                             float nx, float ny, float nz, int light) {
        // Every vertex gets opaque white, no overlay and the shared light, with UVs walking the
        // four corners in order.
        out.addVertex(pose, x0, y0, z0).setColor(0xFFFFFFFF).setUv(u0, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
        out.addVertex(pose, x1, y1, z1).setColor(0xFFFFFFFF).setUv(u1, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
        out.addVertex(pose, x2, y2, z2).setColor(0xFFFFFFFF).setUv(u1, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
        out.addVertex(pose, x3, y3, z3).setColor(0xFFFFFFFF).setUv(u0, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
    }

    private void ensureCapacity(int required) {
        if (required <= x.length) return;
        // Grow to the next power of two that fits the required size
        int next = Integer.highestOneBit(required - 1) << 1;
        // All six arrays are resized together so every index below count stays valid in each.
        x = Arrays.copyOf(x, next);
        y = Arrays.copyOf(y, next);
        z = Arrays.copyOf(z, next);
        age = Arrays.copyOf(age, next);
        light = Arrays.copyOf(light, next);
        simplified = Arrays.copyOf(simplified, next);
    }
}
