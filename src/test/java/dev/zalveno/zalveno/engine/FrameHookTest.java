/*
 * Drives ZalveNoEngine as the frame hook does, with onFrameStart taking view and projection
 * matrices, some work, then onFrameEnd, and checks what frames leave behind. That means timing
 * stats and the terrain visibility plan, the per-frame rebuild budget whose overflow is queued and
 * handed to a flusher at frame end, the impostor count published per frame, and the report of
 * inactive mixin flags. State lives in the shared engine, so the throttle switch is put back in
 * finally.
 */
package dev.zalveno.zalveno.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.zalveno.zalveno.TestGame;
import dev.zalveno.zalveno.client.EntityImpostorBatchRenderer;
import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.optim.EntityPerformance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** The work LevelRendererHook hands each frame, driven as the hook drives it. */
class FrameHookTest {
    @Test
    void framesAreTimedPlannedAndFlushDeferredRebuilds() throws Exception {
        TestGame.host();
        ZalveNoEngine engine = ZalveNoEngine.get();
        ModConfig.CLIENT.chunkBuild.throttle.set(true);
        try {
            List<String> dirtied = new ArrayList<>();
            // At frame end the flusher gets each queued section's x, y and z; joining them as text
            // lets the test compare them.
            engine.rebuilds.setFlusher((x, y, z) -> dirtied.add(x + "," + y + "," + z));
            engine.terrain.clear();
            // FPS is published once a second of frames has passed.
            for (int i = 0; i < 400 && (engine.terrain.plannedTotal() == 0 || engine.stats.fpsOrZero() == 0.0); i++) TestGame.frame(3);
            // The frame time includes the 3 ms sleep, so it can't be lower.
            assertTrue(engine.stats.lastFrameMs >= 3.0, "frame " + engine.stats.lastFrameMs);
            assertTrue(engine.stats.fpsOrZero() > 0.0);

            // The camera sits at the player's eyes (0, 65.6, 0) looking along +z.
            assertTrue(engine.terrain.plannedTotal() > engine.terrain.plannedVisible());
            // Section y 4 holds the camera's 65.6, since 65.6 / 16 is about 4.1; z 3 lies ahead
            // along +z and z -3 behind.
            assertTrue(engine.terrain.isLikelyVisible(0, 4, 3));
            assertFalse(engine.terrain.isLikelyVisible(0, 4, -3));

            // Past the frame's push budget a rebuild is queued; the frame's end hands it on.
            int budget = ModConfig.CLIENT.chunkBuild.maxPerFrame.get();
            // Identity matrices just open a new frame with a fresh push budget; the rebuild checks
            // below don't look at the view.
            engine.onFrameStart(new org.joml.Matrix4f(), new org.joml.Matrix4f());
            // The same section is let through budget times; the request after that is deferred and
            // becomes the one queue entry.
            for (int i = 0; i < budget; i++) assertFalse(engine.rebuilds.shouldDefer(0, 4, 1));
            assertTrue(engine.rebuilds.shouldDefer(0, 4, 2));
            assertEquals(1, engine.rebuilds.queueSize());
            // The frame's end hands the queued section to the flusher and empties the queue.
            engine.onFrameEnd();
            assertEquals(List.of("0,4,2"), dirtied);
            assertEquals(0, engine.rebuilds.queueSize());
        } finally {
            ModConfig.CLIENT.chunkBuild.throttle.set(false);
        }
    }

    @Test
    void theImpostorBatchIsEmptiedEachFrame() throws Exception {
        TestGame.host();
        EntityImpostorBatchRenderer batch = EntityImpostorBatchRenderer.INSTANCE;
        // Both EntityPerformance and the batch begin a frame; two impostors with ids 1 and 2 are
        // submitted and rendered, and endFrame publishes 2.
        EntityPerformance.beginFrame();
        batch.beginFrame();
        batch.submit(ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png"), 1, 64, 40, 0.6f, 1.9f, 0xF000F0);
        batch.submit(ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png"), 2, 64, 40, 0.6f, 1.9f, 0xF000F0);
        batch.render(new PoseStack());
        // The batch's count is what the frame's end publishes.
        EntityPerformance.endFrame();
        assertEquals(2, EntityPerformance.renderedImpostors());

        // The next frame draws nothing again unless it submits again.
        EntityPerformance.beginFrame();
        batch.beginFrame();
        batch.submit(ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png"), 1, 64, 40, 0.6f, 1.9f, 0xF000F0);
        batch.render(new PoseStack());
        EntityPerformance.endFrame();
        assertEquals(1, EntityPerformance.renderedImpostors());
    }

    @Test
    void missingMixinsNamesEveryFlagThatAllMixinsActiveRequires() {
        // In the test host not every mixin is active, and the report lists the flags separated by
        // spaces, LayerCull among them.
        assertFalse(ZalveNoEngine.allMixinsActive());
        assertTrue(List.of(ZalveNoEngine.missingMixins().split(" ")).contains("LayerCull"));
    }
}
