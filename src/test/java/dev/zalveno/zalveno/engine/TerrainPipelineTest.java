/*
 * Checks that the terrain plan, cleared and then left through a frame with frustum culling off, is
 * built again by later frames once culling is back on.
 */
package dev.zalveno.zalveno.engine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zalveno.zalveno.TestGame;
import dev.zalveno.zalveno.config.ModConfig;

import org.junit.jupiter.api.Test;

class TerrainPipelineTest {
    @Test
    void plansAgainOnceCullingIsBackOn() throws Exception {
        TestGame.host();
        ZalveNoEngine engine = ZalveNoEngine.get();
        while (engine.terrain.isPlanning()) Thread.sleep(1);
        engine.terrain.clear();
        ModConfig.CLIENT.render.frustumCulling.set(false);
        try {
            TestGame.frame(1);
        } finally {
            ModConfig.CLIENT.render.frustumCulling.set(true);
        }
        // Up to 100 frames of 2 ms, stopping as soon as the plan holds sections.
        for (int i = 0; i < 100 && engine.terrain.plannedTotal() == 0; i++) TestGame.frame(2);
        assertTrue(engine.terrain.plannedTotal() > 0);
    }
}
