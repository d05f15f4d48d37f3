package dev.zalveno.zalveno.client;

import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.zalveno.zalveno.TestGame;
import dev.zalveno.zalveno.config.ModConfig;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import net.minecraft.client.Camera;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;

import org.junit.jupiter.api.Test;

class GpuShadersTest {
    @Test
    void theFourShadersCompileAndLinkInTheHostsGlContextWithEveryUniformFound() throws Exception {
        TestGame.host();
        // init reads each pair from the mod's resources, compiles and links it with the attribute
        // locations bound and looks up every uniform; any fault throws with GL's log.
        for (Object renderer : List.of(BlazeGpuRenderer.INSTANCE, GpuParticleRenderer.INSTANCE)) {
            // init is not public, so it is called through reflection; a shader fault surfaces
            // wrapped in InvocationTargetException.
            Method init = renderer.getClass().getDeclaredMethod("init");
            init.setAccessible(true);
            init.invoke(renderer);
        }
    }

    @Test
    void aWorkerBatchOfNoDrawableParticlesLeavesTheRendererOn() throws Exception {
        Camera camera = TestGame.host().mc.gameRenderer.getMainCamera();
        // Both switches are on so the batch goes through the worker, and finally turns both off
        // again for later tests.
        ModConfig.CLIENT.particles.gpuRenderer.set(true);
        ModConfig.CLIENT.particles.gpuWorkerPreparation.set(true);
        try {
            // 256 particles that are not single quads, so the worker packs none of them.
            Queue<Particle> particles = new ArrayDeque<>();
            for (int i = 0; i < 256; i++) particles.add(new Particle() {
                @Override public void render(VertexConsumer buffer, Camera camera, float partialTick) {}
            });
            // The worker's batch is drawn one call later; a disabled renderer only answers NONE.
            GpuParticleRenderer.Filter filter = GpuParticleRenderer.NONE;
            // Up to 100 tries 10 ms apart, about one second, for the worker's batch to come back.
            for (int i = 0; i < 100 && filter == GpuParticleRenderer.NONE; i++) {
                filter = GpuParticleRenderer.INSTANCE.render(particles, ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT, camera, 0.0F, null);
                Thread.sleep(10);
            }
            // Any filter other than NONE shows the renderer stayed enabled, even though the batch
            // held nothing to draw.
            assertNotSame(GpuParticleRenderer.NONE, filter);
        } finally {
            ModConfig.CLIENT.particles.gpuRenderer.set(false);
            ModConfig.CLIENT.particles.gpuWorkerPreparation.set(false);
        }
    }
}
