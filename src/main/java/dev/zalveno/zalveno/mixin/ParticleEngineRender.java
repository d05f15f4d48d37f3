/*
 * Replaces ParticleEngine.render with a version that splits each render type between the GPU
 * particle renderer and vanilla's buffer path. For each type that passes the predicate and has
 * particles, the GPU renderer is given the whole queue first and returns a filter of the particles
 * it took. Every other particle that passes the visibility test is written into a vanilla
 * BufferBuilder and drawn with the particle shader. The light layer and depth test are turned on
 * before the loop and the depth mask, blend and light layer are reset after it. The total render
 * time is recorded when a world is loaded.
 */
package dev.zalveno.zalveno.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;

import dev.zalveno.zalveno.client.GpuParticleRenderer;
import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;
import dev.zalveno.zalveno.optim.ParticlePerformance;

import java.util.Map;
import java.util.Queue;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.CrashReport;
import net.minecraft.CrashReportCategory;
import net.minecraft.ReportedException;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/** Submits particles through the GPU renderer or vanilla buffers and records render timings. */
@Mixin(ParticleEngine.class)
public abstract class ParticleEngineRender {
    /**
     * Vanilla's live particles, grouped by render type. Each queue is walked once per frame.
     */
    @Shadow @Final private Map<ParticleRenderType, Queue<Particle>> particles;
    @Shadow @Final private TextureManager textureManager;

    @Overwrite
    public void render(LightTexture lightTexture, Camera camera, float partialTicks,
                       @Nullable Frustum frustum, Predicate<ParticleRenderType> renderTypePredicate) {
        long renderStart = System.nanoTime();
        lightTexture.turnOnLightLayer();
        RenderSystem.enableDepthTest();
        RenderSystem.activeTexture(org.lwjgl.opengl.GL13C.GL_TEXTURE2);
        RenderSystem.activeTexture(org.lwjgl.opengl.GL13C.GL_TEXTURE0);

        for (Map.Entry<ParticleRenderType, Queue<Particle>> entry : particles.entrySet()) {
            ParticleRenderType renderType = entry.getKey();
            // NO_RENDER types and types the caller's predicate rejects are skipped before any GPU
            // or buffer work.
            if (renderType == ParticleRenderType.NO_RENDER || !renderTypePredicate.test(renderType)) {
                continue;
            }
            Queue<Particle> queue = entry.getValue();
            if (queue == null || queue.isEmpty()) {
                continue;
            }
            // Set for each render type before either path draws.
            RenderSystem.setShader(GameRenderer::getParticleShader);

            GpuParticleRenderer.Filter gpuFilter;
            ProfilerFiller profiler = Minecraft.getInstance().getProfiler();
            profiler.push("zalveno_gpu_particles");
            // The finally block pops the profiler section even if the GPU renderer throws, so push
            // and pop stay balanced.
            try {
                gpuFilter = GpuParticleRenderer.INSTANCE.render(
                        queue, renderType, camera, partialTicks, frustum);
            } finally {
                profiler.pop();
            }

            BufferBuilder bufferBuilder = renderType.begin(Tesselator.getInstance(), this.textureManager);
            // If begin returns null, the CPU pass for this type is skipped, but whatever the GPU
            // renderer drew has already been submitted.
            if (bufferBuilder == null) {
                continue;
            }

            for (Particle particle : queue) {
                // Particles the GPU filter handles are skipped here, so none is drawn by both
                // paths.
                if (!gpuFilter.handles(particle)
                        && zalveno$isVisible(particle, frustum, partialTicks,
                                ModConfig.CLIENT.particles.fastRenderer.get())) {
                    try {
                        particle.render(bufferBuilder, camera, partialTicks);
                    } catch (Throwable throwable) {
                        // A failure is wrapped in a crash report that names the particle and its
                        // render type.
                        CrashReport crashReport = CrashReport.forThrowable(throwable, "Rendering Particle");
                        CrashReportCategory category = crashReport.addCategory("Particle being rendered");
                        category.setDetail("Particle", particle::toString);
                        category.setDetail("Particle Type", renderType::toString);
                        throw new ReportedException(crashReport);
                    }
                }
            }
            // The mesh may be null, for example when every particle went to the GPU or failed the
            // visibility test. In that case nothing is drawn.
            MeshData meshData = bufferBuilder.build();
            if (meshData != null) {
                BufferUploader.drawWithShader(meshData);
            }
        }

        // Resets the depth mask, blend and light layer after all render types.
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        lightTexture.turnOffLightLayer();
        if (ZalveNoEngine.isWorldLoaded()) {
            ParticlePerformance.recordRender(renderStart);
        }
    }

    /**
     * A null frustum makes every particle visible. With the fast renderer, a single-quad particle
     * is tested as a cube of half-width quadSize around its current (not interpolated) position.
     * For example, x = 5 and quadSize 0.1 test 4.9 to 5.1. Any other case uses vanilla's render
     * bounding box.
     */
    @Unique
    private static boolean zalveno$isVisible(
            Particle particle, @Nullable Frustum frustum, float partialTicks, boolean fastRenderer) {
        if (frustum == null) {
            return true;
        }
        if (fastRenderer && particle instanceof SingleQuadParticle quadParticle
                && particle instanceof ParticlePositionAccess position
                && frustum instanceof FrustumAccess access) {
            float quadSize = quadParticle.getQuadSize(partialTicks);
            double x = position.zalveno$getX();
            double y = position.zalveno$getY();
            double z = position.zalveno$getZ();
            return access.zalveno$testAabb(x - quadSize, y - quadSize, z - quadSize,
                    x + quadSize, y + quadSize, z + quadSize);
        }
        return frustum.isVisible(particle.getRenderBoundingBox(partialTicks));
    }
}
