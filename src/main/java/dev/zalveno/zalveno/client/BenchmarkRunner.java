/*
 * Runs a timed, frame-driven benchmark of the client, records per-frame and per-tick metrics, and
 * turns them into a one-line summary and, when autoSave is on, a JSON file. start() captures the
 * camera angles, clears every sample buffer, turns on the profiling helpers and sets the end time.
 * While active is set, onFrame() appends one value per metric and ends the run itself once
 * endNanos has passed. onClientTick() records tick-rate metrics and, in ORBIT mode, turns the
 * player. stop() turns profiling off, puts the camera back for ORBIT runs and calls finish(),
 * which computes averages and percentiles and hands them to writeReport(). The buffers are reused
 * across runs and hold state only between one start() and the next.
 */
package dev.zalveno.zalveno.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import dev.zalveno.zalveno.Zalveno;
import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;
import dev.zalveno.zalveno.optim.EntityPerformance;
import dev.zalveno.zalveno.optim.FarmSimulationPerformance;
import dev.zalveno.zalveno.optim.FramePhasePerformance;
import dev.zalveno.zalveno.optim.LightPerformance;
import dev.zalveno.zalveno.optim.LobbyRenderPerformance;
import dev.zalveno.zalveno.optim.ParticlePerformance;
import dev.zalveno.zalveno.optim.ParticleTickProfiler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;

/** Automated benchmark + JSON report. */
public final class BenchmarkRunner {
    /**
     * Frame times in milliseconds, one per counted frame. Only this buffer is sorted, because it
     * feeds the median, p95, p99, min and max and the sample gate in finish().
     */
    private final DoubleSamples frameTimes = new DoubleSamples();
    /**
     * Only positive clientTickMs readings are added, once per client tick, so this buffer can hold
     * fewer samples than there were ticks and none at all if every reading was zero.
     */
    private final DoubleSamples tickIntervals = new DoubleSamples();
    /**
     * Filled per client tick in onClientTick(), unlike the other particle buffers, which are
     * filled per frame in onFrame().
     */
    private final DoubleSamples particleTicks = new DoubleSamples();
    private final DoubleSamples particleRenders = new DoubleSamples();
    private final DoubleSamples particleCollisions = new DoubleSamples();
    private final DoubleSamples particleDirectMoves = new DoubleSamples();
    private final DoubleSamples particleCustomCollisions = new DoubleSamples();
    private final DoubleSamples particleVanillaCollisions = new DoubleSamples();
    private final DoubleSamples particleAirCacheHits = new DoubleSamples();
    /**
     * IntSamples hold count metrics. Their averages come back as doubles, so the report can show a
     * fractional mean such as 12.5 sections.
     */
    private final IntSamples sectionSamples = new IntSamples();
    private final IntSamples entitySamples = new IntSamples();

    /**
     * Gates onFrame(), onClientTick() and stop(), and selects what progress() and statusLine()
     * return.
     */
    private boolean active;
    /**
     * Defaults to ORBIT. toggle() reuses whatever mode the last start() set.
     */
    private Mode mode = Mode.ORBIT;
    /**
     * Both timestamps come from System.nanoTime(), so they are only meaningful as differences
     * inside this process.
     */
    private long startNanos;
    private long endNanos;
    /**
     * Counts the frames that were actually sampled. Frames where the engine was null are not
     * counted.
     */
    private int frames;
    /**
     * Running orbit angle in degrees, kept as a double. Each tick adds orbitSpeed to it and only
     * the result is narrowed to float for the player.
     */
    private double yaw;
    /**
     * Angles at start, written back by restoreCamera() after an ORBIT run.
     */
    private float startYaw;
    private float startPitch;
    /**
     * Empty means there is no summary to show, so statusLine() prints "idle". start() clears it,
     * and finish() sets it to either the summary or the too-few-frames message.
     */
    private String lastReport = "";
    /**
     * Path of the last written JSON file. It is empty after a failed write and keeps the previous
     * path when finish() returns early or autoSave is off.
     */
    private String lastFile = "";

    public boolean isActive() {
        return active;
    }

    public Mode mode() {
        return mode;
    }

    /**
     * Fraction of the planned run that has elapsed, clamped to 0..1. For example, 12 s into a 30 s
     * run gives 0.4, and a frame that lands after endNanos still reads 1.0.
     */
    public double progress() {
        if (!active) {
            return 0.0;
        }
        long total = endNanos - startNanos;
        // A run of zero or negative seconds has no span to divide by, so it counts as complete.
        if (total <= 0L) {
            return 1.0;
        }
        return Math.max(0.0, Math.min(1.0, (System.nanoTime() - startNanos) / (double) total));
    }

    /**
     * Does nothing, not even setting mode, when there is no player or level, so active stays false
     * and the frame and tick hooks keep returning early.
     */
    public void start(int seconds, Mode mode) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        this.mode = mode;
        frames = 0;
        // Every buffer must be cleared here. A buffer missing from this list would carry the
        // previous run's samples into this run's averages. clear() only resets the size, so no
        // memory is freed.
        frameTimes.clear();
        tickIntervals.clear();
        particleTicks.clear();
        particleRenders.clear();
        particleCollisions.clear();
        particleDirectMoves.clear();
        particleCustomCollisions.clear();
        particleVanillaCollisions.clear();
        particleAirCacheHits.clear();
        sectionSamples.clear();
        entitySamples.clear();
        renderedEntitySamples.clear();
        culledEntitySamples.clear();
        allowedEntitySamples.clear();
        batchedBlazeSamples.clear();
        blazeBatchRenderSamples.clear();
        entityDispatchSamples.clear();
        livingRenderSamples.clear();
        layerRenderSamples.clear();
        shadowRenderSamples.clear();
        worldRenderSamples.clear();
        terrainRenderSamples.clear();
        blockEntityRenderSamples.clear();
        setupRenderSamples.clear();
        compileSectionSamples.clear();
        weatherRenderSamples.clear();
        cloudRenderSamples.clear();
        entityCullingSamples.clear();
        impostorSamples.clear();
        impostorRenderSamples.clear();
        impostorCandidateSamples.clear();
        clientEntityTickSamples.clear();
        serverTickSamples.clear();
        skippedAiSamples.clear();
        lobbyTextSamples.clear();
        lobbyDisplaySamples.clear();
        lobbyItemFrameSamples.clear();
        lobbyArmorStandSamples.clear();
        lobbyPlayerSamples.clear();
        lobbyNameTagSamples.clear();
        itemFrameCacheHitSamples.clear();
        lightTextureSamples.clear();
        mapAtlasFrameSamples.clear();
        mapAtlasMapSamples.clear();
        // The angles are captured before any rotation so that an ORBIT run can put the camera back
        // where the user had it.
        startYaw = mc.player.getYRot();
        startPitch = mc.player.getXRot();
        // The orbit starts from the player's current yaw, so the first tick turns by only one step
        // instead of jumping.
        yaw = startYaw;
        startNanos = System.nanoTime();
        // Multiplying by a long literal widens seconds to long before the product is formed. A
        // 3000 s run, for example, gives 3e12 ns with no int overflow.
        endNanos = startNanos + seconds * 1_000_000_000L;
        active = true;
        // Turns on the entity-tick and lobby-render profiling for the run. stop() turns both off
        // again on every path that ends an active run.
        EntityPerformance.setEntityTickProfiling(true);
        LobbyRenderPerformance.setProfiling(true);
        // Cleared so that, after a stop(false), statusLine() shows "idle" rather than the previous
        // run's summary.
        lastReport = "";
    }

    /**
     * Safe to call twice because inactive runs return early. active is cleared before anything
     * else. Profiling is turned off before the report is built, so the frame that ends the run is
     * still counted but nothing is sampled afterwards.
     */
    public void stop(boolean write) {
        if (!active) {
            return;
        }
        active = false;
        EntityPerformance.setEntityTickProfiling(false);
        LobbyRenderPerformance.setProfiling(false);
        // Only ORBIT changes the player's rotation, so a STATIC run leaves the camera wherever the
        // user moved it.
        if (mode == Mode.ORBIT) {
            restoreCamera();
        }
        // With write=false the samples are thrown away. lastReport stays as start() left it, which
        // is empty.
        if (write) {
            finish();
        }
    }

    /**
     * Flips the run. Stopping always builds the report, and starting reuses the mode of the
     * previous run.
     */
    public void toggle(int seconds) {
        if (active) {
            stop(true);
        } else {
            start(seconds, mode);
        }
    }

    /**
     * Called once per rendered frame. A frame seen while no engine exists is skipped entirely, so
     * frames and every per-frame buffer stay the same length.
     */
    public void onFrame() {
        if (!active) {
            return;
        }
        ZalveNoEngine engine = ZalveNoEngine.get();
        if (engine == null) {
            return;
        }
        // frames and frameTimes advance together, and each per-frame buffer gets exactly one
        // value. Their averages are therefore per-frame means: renderMs readings of 1.0, 2.0 and
        // 3.0 over three frames average to 2.0.
        frames++;
        frameTimes.add(engine.stats.lastFrameMs);
        // Each helper is read as it stands at this moment. This class never resets their values,
        // so each sample is whatever the helper last measured.
        particleRenders.add(ParticlePerformance.renderMs());
        particleCollisions.add(ParticlePerformance.collisionMs());
        particleDirectMoves.add(ParticlePerformance.directMoves());
        particleCustomCollisions.add(ParticlePerformance.customCollisions());
        particleVanillaCollisions.add(ParticlePerformance.vanillaCollisions());
        particleAirCacheHits.add(ParticlePerformance.airCacheHits());
        sectionSamples.add(engine.stats.renderedSections);
        entitySamples.add(engine.stats.entities);
        renderedEntitySamples.add(engine.stats.renderedEntities);
        culledEntitySamples.add(engine.stats.culledEntities);
        // The current entity budget is read from the engine, not from config, so the report
        // reflects the budget actually in force each frame.
        allowedEntitySamples.add(engine.budget.allowedEntities());
        batchedBlazeSamples.add(EntityPerformance.batchedBlazes());
        blazeBatchRenderSamples.add(EntityPerformance.blazeBatchRenderMs());
        entityDispatchSamples.add(EntityPerformance.dispatcherMs());
        livingRenderSamples.add(EntityPerformance.livingMs());
        layerRenderSamples.add(EntityPerformance.layerMs());
        shadowRenderSamples.add(EntityPerformance.shadowMs());
        worldRenderSamples.add(engine.stats.worldRenderMs);
        terrainRenderSamples.add(FramePhasePerformance.terrainMs());
        blockEntityRenderSamples.add(FramePhasePerformance.blockEntityMs());
        setupRenderSamples.add(FramePhasePerformance.setupMs());
        compileSectionSamples.add(FramePhasePerformance.compileMs());
        weatherRenderSamples.add(FramePhasePerformance.weatherMs());
        cloudRenderSamples.add(FramePhasePerformance.cloudsMs());
        entityCullingSamples.add(FramePhasePerformance.entityCullingMs());
        impostorSamples.add(EntityPerformance.renderedImpostors());
        impostorRenderSamples.add(EntityPerformance.impostorBatchMs());
        impostorCandidateSamples.add(EntityPerformance.impostorCandidates());
        clientEntityTickSamples.add(EntityPerformance.clientEntityTickMs());
        serverTickSamples.add(EntityPerformance.serverTickMs());
        skippedAiSamples.add(FarmSimulationPerformance.skippedAiLastTick());
        lobbyTextSamples.add(LobbyRenderPerformance.textMs());
        lobbyDisplaySamples.add(LobbyRenderPerformance.displayMs());
        lobbyItemFrameSamples.add(LobbyRenderPerformance.itemFrameMs());
        lobbyArmorStandSamples.add(LobbyRenderPerformance.armorStandMs());
        lobbyPlayerSamples.add(LobbyRenderPerformance.playerMs());
        lobbyNameTagSamples.add(LobbyRenderPerformance.nameTagMs());
        itemFrameCacheHitSamples.add(LobbyRenderPerformance.itemFrameCacheHits());
        lightTextureSamples.add(LightPerformance.updateMs());
        // The map atlas counts come from the shared renderer instance and are sampled per frame
        // like the other counts.
        mapAtlasFrameSamples.add(MapFrameAtlasRenderer.INSTANCE.frameCount());
        mapAtlasMapSamples.add(MapFrameAtlasRenderer.INSTANCE.cachedMaps());
        // The end is checked after sampling, so the last frame is included. The run ends on the
        // first frame at or after endNanos, so the actual duration can go slightly past the
        // target. durationSec in finish() measures the real time.
        if (System.nanoTime() >= endNanos) {
            stop(true);
        }
    }

    /**
     * Runs once per client tick, so the samples here are per tick and independent of the frame
     * rate. Nothing is recorded once the player is gone.
     */
    public void onClientTick(Minecraft mc) {
        if (!active || mc.player == null) {
            return;
        }
        ZalveNoEngine engine = ZalveNoEngine.get();
        if (engine != null) {
            // Zero readings are skipped so that ticks without a measurement do not pull the
            // interval average down.
            if (engine.stats.clientTickMs > 0.0) {
                tickIntervals.add(engine.stats.clientTickMs);
            }
            particleTicks.add(ParticlePerformance.tickMs());
        }
        // orbitSpeed is read on every tick, so a config change takes effect in the middle of a
        // run. With a start yaw of 90 and a speed of 2.0, three ticks give 96. Body and head yaw
        // are set together so the view turns with the body, and pitch is left alone.
        if (mode == Mode.ORBIT) {
            yaw += ModConfig.CLIENT.benchmark.orbitSpeed.get();
            mc.player.setYRot((float) yaw);
            mc.player.setYHeadRot((float) yaw);
        }
    }

    /**
     * Further per-frame buffers. start() must clear them and onFrame() must add to them, just like
     * the buffers declared above.
     */
    private final IntSamples renderedEntitySamples = new IntSamples();
    private final IntSamples culledEntitySamples = new IntSamples();
    private final IntSamples allowedEntitySamples = new IntSamples();
    private final IntSamples batchedBlazeSamples = new IntSamples();
    private final DoubleSamples blazeBatchRenderSamples = new DoubleSamples();
    private final DoubleSamples entityDispatchSamples = new DoubleSamples();
    private final DoubleSamples livingRenderSamples = new DoubleSamples();
    private final DoubleSamples layerRenderSamples = new DoubleSamples();
    private final DoubleSamples shadowRenderSamples = new DoubleSamples();
    private final DoubleSamples worldRenderSamples = new DoubleSamples();
    private final DoubleSamples terrainRenderSamples = new DoubleSamples();
    private final DoubleSamples blockEntityRenderSamples = new DoubleSamples();
    private final DoubleSamples setupRenderSamples = new DoubleSamples();
    private final DoubleSamples compileSectionSamples = new DoubleSamples();
    private final DoubleSamples weatherRenderSamples = new DoubleSamples();
    private final DoubleSamples cloudRenderSamples = new DoubleSamples();
    private final DoubleSamples entityCullingSamples = new DoubleSamples();
    private final IntSamples impostorSamples = new IntSamples();
    private final DoubleSamples impostorRenderSamples = new DoubleSamples();
    private final IntSamples impostorCandidateSamples = new IntSamples();
    private final DoubleSamples clientEntityTickSamples = new DoubleSamples();
    private final DoubleSamples serverTickSamples = new DoubleSamples();
    private final DoubleSamples skippedAiSamples = new DoubleSamples();
    private final DoubleSamples lobbyTextSamples = new DoubleSamples();
    private final DoubleSamples lobbyDisplaySamples = new DoubleSamples();
    private final DoubleSamples lobbyItemFrameSamples = new DoubleSamples();
    private final DoubleSamples lobbyArmorStandSamples = new DoubleSamples();
    private final DoubleSamples lobbyPlayerSamples = new DoubleSamples();
    private final DoubleSamples lobbyNameTagSamples = new DoubleSamples();
    private final IntSamples itemFrameCacheHitSamples = new IntSamples();
    private final DoubleSamples lightTextureSamples = new DoubleSamples();
    private final IntSamples mapAtlasFrameSamples = new IntSamples();
    private final IntSamples mapAtlasMapSamples = new IntSamples();

    /**
     * Builds lastReport from the collected buffers and, when autoSave is on, writes the full JSON
     * report. Runs only from stop(true).
     */
    private void finish() {
        // Both counts are checked because they can differ. frames counts onFrame calls, frameTimes
        // holds the samples that were taken. Below 10 samples the percentiles mean nothing, and
        // average(sorted) and sorted[0] need a non-empty array. This returns before autoSave, so
        // no file is written and lastFile keeps the previous path.
        if (frames < 10 || frameTimes.size() < 10) {
            lastReport = "Too few frames (" + frames + ")";
            return;
        }
        // The sorted copy leaves the buffer's own order untouched. sorted[0] is the fastest frame
        // and the last element is the slowest.
        double[] sorted = frameTimes.sortedCopy();
        double avgFrame = average(sorted);
        // Percentiles index by truncation. With 100 samples, the median is index 49 (49.5
        // truncated), p95 is index 94 (94.05) and p99 is index 98 (98.01).
        double median = percentile(sorted, 0.50);
        double p95 = percentile(sorted, 0.95);
        double p99 = percentile(sorted, 0.99);
        // FPS comes from the mean frame time, not from averaging per-frame FPS. A mean of 8 ms
        // gives 125 FPS.
        double fps = 1000.0 / avgFrame;
        // Measured at finish time, so it includes any overshoot past endNanos. It is shorter than
        // planned when toggle() ends the run early.
        double durationSec = (System.nanoTime() - startNanos) / 1_000_000_000.0;
        // -1.0 is the marker for a buffer with no samples. It passes through round() unchanged and
        // appears as -1.0 in the summary and the JSON.
        double tickAvg = tickIntervals.average(-1.0);
        double particleTickAvg = particleTicks.average(-1.0);
        double particleRenderAvg = particleRenders.average(-1.0);
        double particleCollisionAvg = particleCollisions.average(-1.0);
        double particleDirectMovesAvg = particleDirectMoves.average(-1.0);
        double particleCustomCollisionsAvg = particleCustomCollisions.average(-1.0);
        double particleVanillaCollisionsAvg = particleVanillaCollisions.average(-1.0);
        double particleAirCacheHitsAvg = particleAirCacheHits.average(-1.0);
        double sectionsAvg = sectionSamples.average(-1.0);
        double entitiesAvg = entitySamples.average(-1.0);
        double renderedEntitiesAvg = renderedEntitySamples.average(-1.0);
        double culledEntitiesAvg = culledEntitySamples.average(-1.0);
        double allowedEntitiesAvg = allowedEntitySamples.average(-1.0);
        double batchedBlazesAvg = batchedBlazeSamples.average(-1.0);
        double blazeBatchRenderAvg = blazeBatchRenderSamples.average(-1.0);
        double entityDispatchAvg = entityDispatchSamples.average(-1.0);
        double livingRenderAvg = livingRenderSamples.average(-1.0);
        double layerRenderAvg = layerRenderSamples.average(-1.0);
        double shadowRenderAvg = shadowRenderSamples.average(-1.0);
        double worldRenderAvg = worldRenderSamples.average(-1.0);
        double terrainRenderAvg = terrainRenderSamples.average(-1.0);
        double blockEntityRenderAvg = blockEntityRenderSamples.average(-1.0);
        double setupRenderAvg = setupRenderSamples.average(-1.0);
        double compileSectionsAvg = compileSectionSamples.average(-1.0);
        double weatherRenderAvg = weatherRenderSamples.average(-1.0);
        double cloudRenderAvg = cloudRenderSamples.average(-1.0);
        double entityCullingAvg = entityCullingSamples.average(-1.0);
        double impostorsAvg = impostorSamples.average(-1.0);
        double impostorRenderAvg = impostorRenderSamples.average(-1.0);
        double impostorCandidatesAvg = impostorCandidateSamples.average(-1.0);
        double clientEntityTicksAvg = clientEntityTickSamples.average(-1.0);
        double serverTicksAvg = serverTickSamples.average(-1.0);
        double skippedAiAvg = skippedAiSamples.average(-1.0);
        double lobbyTextAvg = lobbyTextSamples.average(-1.0);
        double lobbyDisplayAvg = lobbyDisplaySamples.average(-1.0);
        double lobbyItemFrameAvg = lobbyItemFrameSamples.average(-1.0);
        double lobbyArmorStandAvg = lobbyArmorStandSamples.average(-1.0);
        double lobbyPlayerAvg = lobbyPlayerSamples.average(-1.0);
        double lobbyNameTagAvg = lobbyNameTagSamples.average(-1.0);
        double itemFrameCacheHitsAvg = itemFrameCacheHitSamples.average(-1.0);
        double lightTextureAvg = lightTextureSamples.average(-1.0);
        double mapAtlasFramesAvg = mapAtlasFrameSamples.average(-1.0);
        double mapAtlasMapsAvg = mapAtlasMapSamples.average(-1.0);

        // String.format uses the default locale, so the decimal separator in this summary can be a
        // comma on some systems.
        lastReport = String.format(
                "Benchmark[%s] %.1fs | FPS %.1f | frame %.2fms p95 %.2f p99 %.2f | particles tick/render/collision %.3f/%.3f/%.3fms",
                mode,
                durationSec,
                fps,
                avgFrame,
                p95,
                p99,
                particleTickAvg,
                particleRenderAvg,
                particleCollisionAvg);

        // autoSave is read when the run finishes, not when it starts.
        if (ModConfig.CLIENT.benchmark.autoSave.get()) {
            lastFile = writeReport(
                    durationSec,
                    avgFrame,
                    median,
                    p95,
                    p99,
                    sorted[0],
                    sorted[sorted.length - 1],
                    tickAvg,
                    particleTickAvg,
                    particleRenderAvg,
                    particleCollisionAvg,
                    particleDirectMovesAvg,
                    particleCustomCollisionsAvg,
                    particleVanillaCollisionsAvg,
                    particleAirCacheHitsAvg,
                    sectionsAvg,
                    entitiesAvg,
                    renderedEntitiesAvg,
                    culledEntitiesAvg,
                    allowedEntitiesAvg,
                    batchedBlazesAvg,
                    blazeBatchRenderAvg,
                    entityDispatchAvg,
                    livingRenderAvg,
                    layerRenderAvg,
                    shadowRenderAvg,
                    impostorsAvg,
                    impostorRenderAvg,
                    impostorCandidatesAvg,
                    clientEntityTicksAvg,
                    serverTicksAvg,
                    worldRenderAvg,
                    terrainRenderAvg,
                    blockEntityRenderAvg,
                    setupRenderAvg,
                    compileSectionsAvg,
                    weatherRenderAvg,
                    cloudRenderAvg,
                    entityCullingAvg,
                    skippedAiAvg,
                    lobbyTextAvg,
                    lobbyDisplayAvg,
                    lobbyItemFrameAvg,
                    lobbyArmorStandAvg,
                    lobbyPlayerAvg,
                    lobbyNameTagAvg,
                    itemFrameCacheHitsAvg,
                    lightTextureAvg,
                    mapAtlasFramesAvg,
                    mapAtlasMapsAvg);
        }
    }

    /**
     * Skipped when the player no longer exists, for example after leaving the world mid-run.
     * Otherwise yaw, head yaw and pitch are all reset to the values start() captured.
     */
    private void restoreCamera() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        mc.player.setYRot(startYaw);
        mc.player.setYHeadRot(startYaw);
        mc.player.setXRot(startPitch);
    }

    /**
     * Every parameter is a double passed by position, so swapping two arguments at the call site
     * still compiles but writes values under the wrong JSON keys. Returns the absolute file path,
     * or an empty string on any failure.
     */
    private String writeReport(
            double durationSec,
            double avgFrameMs,
            double medianFrameMs,
            double p95FrameMs,
            double p99FrameMs,
            double minFrameMs,
            double maxFrameMs,
            double tickIntervalAvg,
            double particleTickAvg,
            double particleRenderAvg,
            double particleCollisionAvg,
            double particleDirectMovesAvg,
            double particleCustomCollisionsAvg,
            double particleVanillaCollisionsAvg,
            double particleAirCacheHitsAvg,
            double sectionsAvg,
            double entitiesAvg,
            double renderedEntitiesAvg,
            double culledEntitiesAvg,
            double allowedEntitiesAvg,
            double batchedBlazesAvg,
            double blazeBatchRenderAvg,
            double entityDispatchAvg,
            double livingRenderAvg,
            double layerRenderAvg,
            double shadowRenderAvg,
            double impostorsAvg,
            double impostorRenderAvg,
            double impostorCandidatesAvg,
            double clientEntityTicksAvg,
            double serverTicksAvg,
            double worldRenderAvg,
            double terrainRenderAvg,
            double blockEntityRenderAvg,
            double setupRenderAvg,
            double compileSectionsAvg,
            double weatherRenderAvg,
            double cloudRenderAvg,
            double entityCullingAvg,
            double skippedAiAvg,
            double lobbyTextAvg,
            double lobbyDisplayAvg,
            double lobbyItemFrameAvg,
            double lobbyArmorStandAvg,
            double lobbyPlayerAvg,
            double lobbyNameTagAvg,
            double itemFrameCacheHitsAvg,
            double lightTextureAvg,
            double mapAtlasFramesAvg,
            double mapAtlasMapsAvg) {
        // Any Throwable raised while building or writing the report is logged and turned into an
        // empty path, so a failed write never escapes into the frame that ended the run.
        try {
            JsonObject root = new JsonObject();
            root.addProperty("mod", "zalveno/zalveno");
            root.addProperty("mode", mode.name());
            root.addProperty("timestamp", Instant.now().toString());
            root.addProperty("duration_sec", round(durationSec, 2));
            root.addProperty("frames", frames);
            // The FPS figures are reciprocals of frame times. The slowest frame gives fps_min and
            // the fastest gives fps_max: frames from 5 ms to 50 ms give an fps_max of 200 and an
            // fps_min of 20.
            root.addProperty("fps_avg", round(1000.0 / avgFrameMs, 2));
            root.addProperty("fps_min", round(1000.0 / maxFrameMs, 2));
            root.addProperty("fps_max", round(1000.0 / minFrameMs, 2));
            root.addProperty("frame_avg_ms", round(avgFrameMs, 3));
            root.addProperty("frame_p50_ms", round(medianFrameMs, 3));
            root.addProperty("frame_p95_ms", round(p95FrameMs, 3));
            root.addProperty("frame_p99_ms", round(p99FrameMs, 3));
            root.addProperty("frame_min_ms", round(minFrameMs, 3));
            root.addProperty("frame_max_ms", round(maxFrameMs, 3));
            root.addProperty("client_tick_interval_ms_avg", round(tickIntervalAvg, 3));
            root.addProperty("particle_tick_ms_avg", round(particleTickAvg, 3));
            root.addProperty("particle_render_ms_avg", round(particleRenderAvg, 3));
            root.addProperty("particle_collision_ms_avg", round(particleCollisionAvg, 3));
            // Count averages are rounded to one decimal, and times to three decimals of a
            // millisecond.
            root.addProperty("particle_direct_moves_avg", round(particleDirectMovesAvg, 1));
            root.addProperty("particle_custom_collisions_avg", round(particleCustomCollisionsAvg, 1));
            root.addProperty("particle_vanilla_collisions_avg", round(particleVanillaCollisionsAvg, 1));
            root.addProperty("particle_air_cache_hits_avg", round(particleAirCacheHitsAvg, 1));
            // Whatever class name the particle tick profiler reports as hottest is recorded as it
            // stands.
            root.addProperty("particle_tick_hot_class", ParticleTickProfiler.hottestClass());
            root.addProperty("sections_avg", round(sectionsAvg, 1));
            root.addProperty("entities_avg", round(entitiesAvg, 1));
            root.addProperty("entities_rendered_avg", round(renderedEntitiesAvg, 1));
            root.addProperty("entities_culled_avg", round(culledEntitiesAvg, 1));
            root.addProperty("entities_allowed_avg", round(allowedEntitiesAvg, 1));
            root.addProperty("blazes_batched_avg", round(batchedBlazesAvg, 1));
            root.addProperty("blaze_batch_render_ms_avg", round(blazeBatchRenderAvg, 3));
            root.addProperty("entity_dispatch_ms_avg", round(entityDispatchAvg, 3));
            root.addProperty("living_entity_render_ms_avg", round(livingRenderAvg, 3));
            root.addProperty("entity_layers_ms_avg", round(layerRenderAvg, 3));
            root.addProperty("entity_shadows_ms_avg", round(shadowRenderAvg, 3));
            root.addProperty("entity_impostors_avg", round(impostorsAvg, 1));
            root.addProperty("entity_impostor_render_ms_avg", round(impostorRenderAvg, 3));
            root.addProperty("entity_impostor_candidates_avg", round(impostorCandidatesAvg, 1));
            root.addProperty("client_entity_tick_ms_avg", round(clientEntityTicksAvg, 3));
            root.addProperty("integrated_server_tick_ms_avg", round(serverTicksAvg, 3));
            root.addProperty("integrated_server_ai_skipped_avg", round(skippedAiAvg, 1));
            root.addProperty("world_render_ms_avg", round(worldRenderAvg, 3));
            root.addProperty("terrain_render_ms_avg", round(terrainRenderAvg, 3));
            root.addProperty("block_entity_render_ms_avg", round(blockEntityRenderAvg, 3));
            root.addProperty("render_setup_ms_avg", round(setupRenderAvg, 3));
            root.addProperty("compile_sections_ms_avg", round(compileSectionsAvg, 3));
            root.addProperty("weather_render_ms_avg", round(weatherRenderAvg, 3));
            root.addProperty("cloud_render_ms_avg", round(cloudRenderAvg, 3));
            root.addProperty("entity_culling_ms_avg", round(entityCullingAvg, 3));
            // Time per frame spent outside world rendering, clamped at zero. A 10 ms frame with 7
            // ms of world rendering gives 3.
            root.addProperty("frame_outside_world_ms_avg", round(Math.max(0.0, avgFrameMs - worldRenderAvg), 3));
            // Sums eight phase averages. A -1.0 marker in any term lowers the sum by one. With 7
            // ms of world time and phases summing to 5.5 ms, world_untracked is 1.5.
            double trackedWorldPhases = terrainRenderAvg + blockEntityRenderAvg + entityDispatchAvg + particleRenderAvg
                    + weatherRenderAvg + cloudRenderAvg + impostorRenderAvg + blazeBatchRenderAvg;
            root.addProperty("world_untracked_ms_avg", round(Math.max(0.0, worldRenderAvg - trackedWorldPhases), 3));
            root.addProperty("lobby_text_display_ms_avg", round(lobbyTextAvg, 3));
            root.addProperty("lobby_display_total_ms_avg", round(lobbyDisplayAvg, 3));
            root.addProperty("lobby_item_frame_ms_avg", round(lobbyItemFrameAvg, 3));
            root.addProperty("lobby_armor_stand_ms_avg", round(lobbyArmorStandAvg, 3));
            root.addProperty("lobby_player_npc_ms_avg", round(lobbyPlayerAvg, 3));
            root.addProperty("lobby_name_tag_ms_avg", round(lobbyNameTagAvg, 3));
            root.addProperty("lobby_item_frame_model_cache_hits_avg", round(itemFrameCacheHitsAvg, 1));
            root.addProperty("light_texture_update_ms_avg", round(lightTextureAvg, 3));
            root.addProperty("map_frame_atlas_frames_avg", round(mapAtlasFramesAvg, 1));
            root.addProperty("map_frame_atlas_maps_avg", round(mapAtlasMapsAvg, 1));

            // The config values are read when the report is written, so they show the settings at
            // the end of the run.
            JsonObject entityConfig = new JsonObject();
            entityConfig.addProperty("max_per_frame", ModConfig.CLIENT.entities.maxPerFrame.get());
            entityConfig.addProperty("impostor_lod", ModConfig.CLIENT.entities.impostorLod.get());
            entityConfig.addProperty("impostor_distance", ModConfig.CLIENT.entities.impostorDistance.get());
            entityConfig.addProperty("impostor_bypass_budget", ModConfig.CLIENT.entities.impostorBypassBudget.get());
            entityConfig.addProperty("blaze_batch",
                    ModConfig.CLIENT.entities.blazeBatchRenderer.get());
            entityConfig.addProperty("blaze_gpu",
                    ModConfig.CLIENT.entities.blazeGpuInstancing.get());
            entityConfig.addProperty("aggressive_farm_ticks",
                    ModConfig.CLIENT.entities.aggressiveFarmClientTicks.get());
            entityConfig.addProperty("farm_server_ai_throttle",
                    ModConfig.CLIENT.entities.farmServerAiThrottle.get());
            entityConfig.addProperty("display_entity_distance",
                    ModConfig.CLIENT.entities.displayEntityDistance.get());
            entityConfig.addProperty("text_display_distance",
                    ModConfig.CLIENT.entities.textDisplayDistance.get());
            entityConfig.addProperty("item_frame_distance",
                    ModConfig.CLIENT.entities.itemFrameDistance.get());
            entityConfig.addProperty("item_frame_static_mesh_cache", true);
            entityConfig.addProperty("player_npc_impostor",
                    ModConfig.CLIENT.entities.playerNpcImpostorLod.get());
            root.add("entity_config", entityConfig);
            // A snapshot of the scene's entity types is taken at write time and embedded as its
            // own JSON element.
            root.add("scene_entity_types", SceneSnapshot.entityComposition());

            // Host details come from VanillaBridge, together with the current render distance, so
            // that reports from different machines can be compared.
            JsonObject env = new JsonObject();
            env.addProperty("minecraft", "1.21.1");
            env.addProperty("neoforge", "21.1.x");
            env.addProperty("os", VanillaBridge.os());
            env.addProperty("cpu", VanillaBridge.cpu());
            env.addProperty("gpu", VanillaBridge.glRenderer());
            env.addProperty("gpu_vendor", VanillaBridge.glVendor());
            env.addProperty("java", VanillaBridge.java());
            env.addProperty("gc", VanillaBridge.gc());
            env.addProperty("jvm_args", VanillaBridge.jvmArgs());
            env.addProperty("render_distance", ClientSetup.renderDistance(Minecraft.getInstance()));
            root.add("environment", env);

            // The reports directory is created under the game directory. createDirectories also
            // succeeds when the directory already exists.
            Path dir = FMLPaths.GAMEDIR.get().resolve("zalveno-benchmarks");
            Files.createDirectories(dir);
            // The file name combines the lower-cased mode with the current epoch milliseconds, so
            // each run gets its own file unless two finish within the same millisecond.
            Path file = dir.resolve("bench-" + mode.name().toLowerCase() + "-" + System.currentTimeMillis() + ".json");
            // Files.writeString writes UTF-8 and replaces any existing file at that path.
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(root));
            return file.toAbsolutePath().toString();
        } catch (Throwable error) {
            Zalveno.LOGGER.warn("[ZalveNo] Benchmark report could not be written.", error);
            return "";
        }
    }

    /**
     * Plain arithmetic mean. An empty array would give 0.0/0, which is NaN, but finish() only
     * calls this once at least 10 samples exist.
     */
    private static double average(double[] sorted) {
        double sum = 0.0;
        for (double value : sorted) {
            sum += value;
        }
        return sum / sorted.length;
    }

    /**
     * p must lie in 0..1 for the index to stay in range. p = 1.0 returns the last element, and p =
     * 0 returns the first.
     */
    private static double percentile(double[] sorted, double p) {
        int idx = (int) ((sorted.length - 1) * p);
        return sorted[idx];
    }

    /**
     * Rounds half up at the given number of decimals. round(3.14159, 3) scales to 3141.59, rounds
     * to 3142 and returns 3.142. NaN becomes 0.0 because Math.round(NaN) is 0.
     */
    private static double round(double value, int digits) {
        double scale = Math.pow(10, digits);
        return Math.round(value * scale) / scale;
    }

    public String lastReport() {
        return lastReport;
    }

    public String lastFile() {
        return lastFile;
    }

    /**
     * While a run is active, the remaining time is truncated to whole seconds and clamped at zero.
     * 4.7 s left shows as 4, and an overshoot shows as 0.
     */
    public String statusLine() {
        if (!active) {
            return lastReport.isEmpty() ? "idle" : lastReport;
        }
        long left = (endNanos - System.nanoTime()) / 1_000_000_000L;
        return String.format("RUNNING %s, left ~%ds, frames %d", mode, Math.max(0L, left), frames);
    }

    public int frames() {
        return frames;
    }

    /**
     * A growable array of primitives with no boxing. clear() keeps the capacity, so sampling after
     * the first run allocates nothing until a run goes past the previous peak. The capacity
     * doubles when full, for example 1024 then 2048.
     */
    private static final class DoubleSamples {
        /**
         * Starts at 1024 slots, and the capacity is kept across clear() calls.
         */
        private double[] values = new double[1024];
        private int size;

        void add(double value) {
            // The array grows before the write, so index size is always in bounds when the value
            // is stored.
            if (size == values.length) {
                values = Arrays.copyOf(values, values.length * 2);
            }
            values[size++] = value;
        }

        void clear() {
            size = 0;
        }

        int size() {
            return size;
        }

        /**
         * Only the first size slots are read. Slots left over from an earlier, longer run are
         * ignored.
         */
        double average(double fallback) {
            if (size == 0) {
                return fallback;
            }
            double sum = 0.0;
            for (int i = 0; i < size; i++) {
                sum += values[i];
            }
            return sum / size;
        }

        /**
         * Copies just the live samples and sorts the copy, so later add() calls still append in
         * arrival order.
         */
        double[] sortedCopy() {
            double[] copy = Arrays.copyOf(values, size);
            Arrays.sort(copy);
            return copy;
        }
    }

    /**
     * Same growth and clear behaviour as DoubleSamples, but for ints, with no size() or
     * sortedCopy().
     */
    private static final class IntSamples {
        private int[] values = new int[1024];
        private int size;

        void add(int value) {
            if (size == values.length) {
                values = Arrays.copyOf(values, values.length * 2);
            }
            values[size++] = value;
        }

        void clear() {
            size = 0;
        }

        double average(double fallback) {
            if (size == 0) {
                return fallback;
            }
            // Summing in a long keeps many large counts from overflowing int. The samples 2, 3 and
            // 4 sum to 9 and average to 3.0.
            long sum = 0L;
            for (int i = 0; i < size; i++) {
                sum += values[i];
            }
            return (double) sum / size;
        }
    }

    /**
     * ORBIT turns the player every client tick and restores the camera at the end. STATIC leaves
     * the rotation to the user.
     */
    public enum Mode {
        ORBIT,
        STATIC
    }
}
