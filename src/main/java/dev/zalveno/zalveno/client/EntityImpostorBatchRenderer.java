/*
 * Batches camera-facing textured quads per texture and draws each batch with one upload. A frame
 * runs beginFrame, then any number of submit calls, then render. The map entries and per-texture
 * arrays live across frames and only their counts are reset, so storage is reused once grown.
 * render computes the camera's right and up axes once, expands each stored point into a
 * four-vertex quad along them, and records how many quads were drawn and how long it took.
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

import dev.zalveno.zalveno.optim.EntityPerformance;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;

public final class EntityImpostorBatchRenderer {
	public static final EntityImpostorBatchRenderer INSTANCE = new EntityImpostorBatchRenderer();

	/**
	 * Insertion-ordered, so batches are drawn in the order their textures were first submitted;
	 * entries are never removed.
	 */
	private final Map<ResourceLocation, Batch> batches = new LinkedHashMap<>();
	private final float[] cameraBasis = new float[6];
	/**
	 * Total submissions since beginFrame, which lets render skip all work when it is zero.
	 */
	private int submitted;

	private EntityImpostorBatchRenderer() {}

	public void beginFrame() {
		submitted = 0;
		for (Batch b : batches.values()) b.count = 0;
	}

	public void submit(ResourceLocation texture, double x, double y, double z,
			float width, float height, int light) {
		Batch b = batches.computeIfAbsent(texture, t -> new Batch());
		// Grows before writing so the new index is in range; e.g. the 65th point in a batch of 64
		// grows the arrays to 128.
		b.ensureCapacity(b.count + 1);
		int i = b.count++;
		b.x[i] = (float) x; b.y[i] = (float) y; b.z[i] = (float) z;
		b.width[i] = width; b.height[i] = height; b.light[i] = light;
		submitted++;
	}

	public void render(PoseStack poseStack) {
		// Returns before the try, so an empty frame records no impostor stats.
		if (submitted == 0) return;
		long t0 = System.nanoTime();
		int rendered = 0;
		try {
			PoseStack.Pose pose = poseStack.last();
			Quaternionf cam = Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation();
			// Computed once per render, so every quad in every batch shares the same orientation.
			billboardBasis(cam, cameraBasis);

			for (Map.Entry<ResourceLocation, Batch> entry : batches.entrySet()) {
				Batch b = entry.getValue();
				if (b.count == 0) continue;
				RenderType type = RenderType.entityCutoutNoCull(entry.getKey());
				// Render state is set before and cleared after each batch, so each draw uses only
				// its own texture.
				type.setupRenderState();
				BufferBuilder buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
						DefaultVertexFormat.NEW_ENTITY);
				for (int i = 0; i < b.count; i++) {
					emitProxy(buf, pose, cameraBasis, b.x[i], b.y[i], b.z[i], b.width[i], b.height[i], b.light[i]);
				}
				MeshData mesh = buf.build();
				// build() can return no mesh, in which case nothing is drawn but the state is
				// still cleared.
				if (mesh != null) BufferUploader.drawWithShader(mesh);
				type.clearRenderState();
				// Counted after the draw, so if a batch throws, the finally block records only the
				// batches finished before it.
				rendered += b.count;
			}
		} finally {
			EntityPerformance.recordImpostorBatch(rendered, System.nanoTime() - t0);
		}
	}

	private static void emitProxy(VertexConsumer out, PoseStack.Pose pose, float[] basis,
			float x, float y, float z, float w, float h, int light) {
		// y is the base and the quad is centred at mid-height, so a 2-high impostor at y=64 spans
		// 64 to 66.
		float halfW = w * 0.5f;
		float centerY = y + h * 0.5f;
		float halfH = h * 0.5f;
		// Corners go bottom-left, bottom-right, top-right, top-left; v is 1 at the bottom and 0 at
		// the top so the texture appears upright.
		vertex(out, pose, basis, x, centerY, z, -halfW, -halfH, 0f, 1f, light);
		vertex(out, pose, basis, x, centerY, z, halfW, -halfH, 1f, 1f, light);
		vertex(out, pose, basis, x, centerY, z, halfW, halfH, 1f, 0f, light);
		vertex(out, pose, basis, x, centerY, z, -halfW, halfH, 0f, 0f, light);
	}

	private static void vertex(VertexConsumer out, PoseStack.Pose pose, float[] basis,
			float x, float y, float z, float right, float up, float u, float v, int light) {
		// Each corner is the centre plus right times the right axis plus up times the up axis.
		float px = x + basis[0] * right + basis[3] * up;
		float py = y + basis[1] * right + basis[4] * up;
		float pz = z + basis[2] * right + basis[5] * up;
		// Opaque white vertex colour leaves the texture colours unchanged; the normal is
		// transformed by the pose.
		out.addVertex(pose, px, py, pz)
		   .setColor(0xFFFFFFFF)
		   .setUv(u, v)
		   .setOverlay(OverlayTexture.NO_OVERLAY)
		   .setLight(light)
		   .setNormal(pose, 0f, 0f, 1f);
	}

	// Camera-facing right axis goes into out[0..2], up axis into out[3..5].
	private static void billboardBasis(Quaternionf q, float[] out) {
		rotate(q, 1f, 0f, 0f, out, 0);
		rotate(q, 0f, 1f, 0f, out, 3);
	}

	// Rotates the vector (x, y, z) by q and writes the result to out starting at offset.
	private static void rotate(Quaternionf q, float x, float y, float z, float[] out, int offset) {
		// Standard rotation v + w*t + q×t with t = 2(q×v), which holds for a unit quaternion.
		float tx = 2f * (q.y * z - q.z * y);
		float ty = 2f * (q.z * x - q.x * z);
		float tz = 2f * (q.x * y - q.y * x);
		out[offset] = x + q.w * tx + (q.y * tz - q.z * ty);
		out[offset + 1] = y + q.w * ty + (q.z * tx - q.x * tz);
		out[offset + 2] = z + q.w * tz + (q.x * ty - q.y * tx);
	}

	private static final class Batch {
		private float[] x = new float[64], y = new float[64], z = new float[64];
		private float[] width = new float[64], height = new float[64];
		private int[] light = new int[64];
		private int count;

		private void ensureCapacity(int count) {
			if (count <= x.length) return;
			// Rounds up to the next power of two: count 65 gives highestOneBit(64) << 1 = 128. The
			// arrays only ever grow.
			int next = Integer.highestOneBit(count - 1) << 1;
			x = Arrays.copyOf(x, next); y = Arrays.copyOf(y, next); z = Arrays.copyOf(z, next);
			width = Arrays.copyOf(width, next); height = Arrays.copyOf(height, next);
			light = Arrays.copyOf(light, next);
		}
	}
}
