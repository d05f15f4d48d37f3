/*
 * Records one frame of render-phase and lobby timings plus one integrated-server tick, then drives
 * a static benchmark run through test frames and reads the JSON report it writes. The report's
 * averages are in milliseconds, converted from the nanoseconds recorded. With the HUD's detailed
 * mode on, the same numbers must appear in the drawn text, and the finally block switches both HUD
 * flags back off.
 */
package dev.zalveno.zalveno.optim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.zalveno.zalveno.TestGame;
import dev.zalveno.zalveno.client.BenchmarkRunner;
import dev.zalveno.zalveno.client.ClientSetup;
import dev.zalveno.zalveno.config.ModConfig;

import examplehost.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ProfilingCountersTest {
    @Test
    void recordedPhasesServerTicksAndLobbyTimingsReachTheHudAndTheBenchmark() throws Exception {
        ExampleHost host = TestGame.host();
        BenchmarkRunner benchmark = ClientSetup.benchmark();
        benchmark.start(1, BenchmarkRunner.Mode.STATIC);
        // Starting the benchmark has to switch lobby profiling on, and the test checks this before
        // recording anything.
        assertTrue(LobbyRenderPerformance.isProfiling());

        // What the render hooks record in one frame, as LevelRendererHook frames it.
        FramePhasePerformance.beginFrame();
        LobbyRenderPerformance.beginFrame();
        FramePhasePerformance.recordSetup(1_500_000);
        FramePhasePerformance.recordCompile(250_000);
        FramePhasePerformance.recordTerrain(1_000_000);
        // Two terrain records in one frame add up, so the report expects 2.0 ms.
        FramePhasePerformance.recordTerrain(1_000_000);
        FramePhasePerformance.recordBlockEntity(750_000);
        LobbyRenderPerformance.text(1_000_000);
        LobbyRenderPerformance.display(2_000_000);
        LobbyRenderPerformance.armorStand(3_000_000);
        LobbyRenderPerformance.player(4_000_000);
        LobbyRenderPerformance.nameTag(500_000);
        // The frames end in the same order they began.
        FramePhasePerformance.endFrame();
        LobbyRenderPerformance.endFrame();
        // One integrated server tick that skipped the AI of two mobs.
        FarmSimulationPerformance.beginServerTick();
        FarmSimulationPerformance.recordSkippedAi();
        // Two skips in one tick give the expected average of 2.0.
        FarmSimulationPerformance.recordSkippedAi();
        FarmSimulationPerformance.endServerTick();
        // The tick is given a start 5 ms in the past, hence the later check that its average is at
        // least 5.0.
        EntityPerformance.recordServerTick(System.nanoTime() - 5_000_000);

        // Runs up to 500 frames, and the assertFalse below fails if the benchmark is still running
        // by then.
        for (int i = 0; i < 500 && benchmark.isActive(); i++) TestGame.frame(4);
        assertFalse(benchmark.isActive());
        JsonObject report = JsonParser.parseString(Files.readString(Path.of(benchmark.lastFile()))).getAsJsonObject();
        assertEquals("STATIC", report.get("mode").getAsString());
        assertEquals(benchmark.frames(), report.get("frames").getAsInt());
        assertTrue(report.get("frame_avg_ms").getAsDouble() >= 4.0, report.toString());
        // 1,500,000 ns of setup in the one recorded frame is expected to average exactly 1.5 ms.
        assertEquals(1.5, report.get("render_setup_ms_avg").getAsDouble());
        assertEquals(0.25, report.get("compile_sections_ms_avg").getAsDouble());
        assertEquals(2.0, report.get("terrain_render_ms_avg").getAsDouble());
        assertEquals(0.75, report.get("block_entity_render_ms_avg").getAsDouble());
        assertEquals(2.0, report.get("integrated_server_ai_skipped_avg").getAsDouble());
        assertTrue(report.get("integrated_server_tick_ms_avg").getAsDouble() >= 5.0);
        assertEquals(1.0, report.get("lobby_text_display_ms_avg").getAsDouble());
        assertEquals(4.0, report.get("lobby_player_npc_ms_avg").getAsDouble());
        assertEquals(0.5, report.get("lobby_name_tag_ms_avg").getAsDouble());

        ModConfig.CLIENT.hud.enabled.set(true);
        ModConfig.CLIENT.hud.detailed.set(true);
        try {
            String drawn = TestGame.printed(host::renderGui);
            // Cull was not recorded, so the check stops before its value.
            assertTrue(drawn.contains("world setup/compile/terrain/BE/cull 1.50/0.25/2.00/0.75/"), drawn);
            assertTrue(drawn.contains("lobby text/display/frame/stand/player/name 1.00/2.00/"), drawn);
            // The lobby frame value between display and stand is left unchecked: 3.00 is the armor
            // stand, 4.00 the player and 0.50 the name tag.
            assertTrue(drawn.contains("/3.00/4.00/0.50ms"), drawn);
        } finally {
            ModConfig.CLIENT.hud.detailed.set(false);
            ModConfig.CLIENT.hud.enabled.set(false);
        }
    }
}
