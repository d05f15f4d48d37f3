/*
 * Collects frame timing plus counters that other code writes straight into the public fields, and
 * renders them as one text line or a JSON object. The gap between successive beginFrame calls is
 * the frame period; it goes into a 180-entry ring, which is sorted once a second for average,
 * percentiles and extremes. endFrame measures from the latest beginFrame, so each frame needs
 * beginFrame first. tick refreshes average and fps from the ring between those once-a-second
 * passes.
 */
package dev.zalveno.zalveno.engine;

import com.google.gson.JsonObject;

import java.util.Arrays;

public final class RenderStatistics {

    public static final int RING = 180;
    /**
     * Last RING accepted frame periods in milliseconds, written circularly at ringIdx.
     */
    private final double[] ring = new double[RING];
    private int ringIdx = 0;
    /**
     * Number of filled slots, capped at RING.
     */
    private int ringCount = 0;

    private long frameStartNanos;
    private long lastFrameStartNanos;
    private long secondMarkNanos = System.nanoTime();
    private int framesThisSecond = 0;

    public double fps;
    public double avgFrameMs;
    public double lastFrameMs;
    /**
     * Starting at MAX_VALUE lets the first accepted period become the minimum.
     */
    public double minFrameMs = Double.MAX_VALUE;
    public double maxFrameMs;

    public double p50FrameMs;
    public double p95FrameMs;
    public double p99FrameMs;
    public int framesLastSecond;

    public double worldRenderMs;
    public double lastWorldRenderMs;

    public double clientTickMs;

    public int renderedSections;
    public int totalSections;
    public int plannedVisibleSections;
    public int plannedTotalSections;
    public int plannedCulledSections;
    public int pendingChunkBuilds;
    public int pendingUploads;
    public int freeBuffers;
    public int rebuildQueueSize;

    public int entities;
    public int renderedEntities;
    public int culledEntities;

    public int particlesSpawned;
    public int particlesCulled;

    public int lightQueueSize;
    public int lightFlushedLast;
    public int lightDeferredTotal;

    public long usedHeap;
    public long committedHeap;
    public long maxHeap;
    public long gcCount;
    public long gcTimeMs;

    public int renderDistance;

    public int rebuildDeferredTotal;

    public void beginFrame(long nowNanos) {
        // The first call has no earlier start, so it only records the timestamp.
        if (lastFrameStartNanos != 0L) {
            double period = (nowNanos - lastFrameStartNanos) / 1_000_000.0;

            // ignore implausible frame periods (pauses, clock jumps)
            if (period > 0 && period < 1000) {
                lastFrameMs = period;

                ring[ringIdx] = period;
                ringIdx = (ringIdx + 1) % RING;
                ringCount = Math.min(ringCount + 1, RING);

                if (period < minFrameMs) minFrameMs = period;
                if (period > maxFrameMs) maxFrameMs = period;

                framesThisSecond++;
                long elapsed = nowNanos - secondMarkNanos;
                // For example, 120 frames over 1.004 s gives fps of about 119.5, and the sorted
                // statistics are refreshed at the same moment.
                if (elapsed >= 1_000_000_000L) {
                    framesLastSecond = framesThisSecond;
                    fps = framesThisSecond * 1e9 / elapsed;
                    framesThisSecond = 0;
                    secondMarkNanos = nowNanos;
                    recompute();
                }
            }
        }
        // This is updated even when the period was rejected, so after a long pause the next period
        // is measured from here rather than across the pause.
        lastFrameStartNanos = nowNanos;
        frameStartNanos = nowNanos;
    }

    public void endFrame(long nowNanos) {
        // Accepted only inside (0, 100 s), and both world-render fields get the same value.
        double ms = (nowNanos - frameStartNanos) / 1_000_000.0;

        if (ms > 0 && ms < 100_000) {
            lastWorldRenderMs = ms;
            worldRenderMs = ms;
        }
    }

    private void recompute() {
        if (ringCount == 0) return;
        // The ring fills from index 0, so the first ringCount slots are the valid ones both before
        // and after it wraps. Sorting a copy keeps the ring's write order intact.
        double[] copy = new double[ringCount];
        System.arraycopy(ring, 0, copy, 0, ringCount);
        Arrays.sort(copy);
        double sum = 0;
        for (double v : copy) sum += v;
        avgFrameMs = sum / ringCount;
        // The index is floor((n-1)*q). With 180 samples, p50, p95 and p99 read sorted indices 89,
        // 170 and 177.
        p50FrameMs = copy[(int) ((ringCount - 1) * 0.50)];
        p95FrameMs = copy[(int) ((ringCount - 1) * 0.95)];
        p99FrameMs = copy[(int) ((ringCount - 1) * 0.99)];
        // These replace the running extremes from beginFrame with those of the current window.
        minFrameMs = copy[0];
        maxFrameMs = copy[ringCount - 1];
    }

    public void tick() {
        if (ringCount > 0) {
            double sum = 0;
            for (int i = 0; i < ringCount; i++) sum += ring[i];
            avgFrameMs = sum / ringCount;
            // For example, an 8 ms mean gives 125, which replaces the per-second count until the
            // next one.
            fps = avgFrameMs > 0 ? 1000.0 / avgFrameMs : 0;
        }
    }

    /**
     * Clears only per-world counters. Frame timings, heap and GC figures, freeBuffers,
     * renderDistance, lightFlushedLast, lightDeferredTotal and rebuildDeferredTotal keep their
     * values.
     */
    public void resetWorldStats() {
        renderedSections = 0;
        totalSections = 0;
        plannedVisibleSections = 0;
        plannedTotalSections = 0;
        plannedCulledSections = 0;
        pendingChunkBuilds = 0;
        pendingUploads = 0;
        rebuildQueueSize = 0;
        entities = renderedEntities = culledEntities = 0;
        particlesSpawned = particlesCulled = 0;
        lightQueueSize = 0;
    }

    public double fpsOrZero() {
        // Falls back to the mean period before any per-second fps exists, and to zero when nothing
        // has been recorded.
        return fps > 0 ? fps : (avgFrameMs > 0 ? 1000.0 / avgFrameMs : 0);
    }

    /**
     * Heap is shown in whole megabytes by integer division.
     */
    public String oneLine() {
        return String.format(
                "FPS %.1f | frame avg %.2fms (world %.2fms) p99 %.2fms | tick %.2fms | "
                        + "sections %d/%d | ent %d (%d culled) | particles %d (%d culled) | "
                        + "heap %dMB",
                fpsOrZero(), avgFrameMs, worldRenderMs, p99FrameMs, clientTickMs,
                renderedSections, totalSections,
                entities, culledEntities,
                particlesSpawned, particlesCulled,
                usedHeap / (1024 * 1024));
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("fps", round(fpsOrZero(), 2));
        o.addProperty("frame_avg_ms", round(avgFrameMs, 3));
        o.addProperty("frame_min_ms", round(minFrameMs, 3));
        o.addProperty("frame_max_ms", round(maxFrameMs, 3));
        o.addProperty("frame_p50_ms", round(p50FrameMs, 3));
        o.addProperty("frame_p95_ms", round(p95FrameMs, 3));
        o.addProperty("frame_p99_ms", round(p99FrameMs, 3));
        o.addProperty("world_render_ms", round(worldRenderMs, 3));
        o.addProperty("client_tick_ms", round(clientTickMs, 3));
        o.addProperty("rendered_sections", renderedSections);
        o.addProperty("total_sections", totalSections);
        o.addProperty("planned_visible_sections", plannedVisibleSections);
        o.addProperty("planned_total_sections", plannedTotalSections);
        o.addProperty("pending_chunk_builds", pendingChunkBuilds);
        o.addProperty("pending_uploads", pendingUploads);
        o.addProperty("rebuild_queue", rebuildQueueSize);
        o.addProperty("entities", entities);
        o.addProperty("entities_rendered", renderedEntities);
        o.addProperty("entities_culled", culledEntities);
        o.addProperty("particles_spawned", particlesSpawned);
        o.addProperty("particles_culled", particlesCulled);
        o.addProperty("light_queue", lightQueueSize);
        o.addProperty("light_deferred_total", lightDeferredTotal);
        o.addProperty("heap_used_mb", usedHeap / (1024 * 1024));
        o.addProperty("heap_max_mb", maxHeap / (1024 * 1024));
        o.addProperty("gc_count", gcCount);
        o.addProperty("gc_time_ms", gcTimeMs);
        o.addProperty("render_distance", renderDistance);
        return o;
    }

    private static double round(double v, int digits) {
        double f = Math.pow(10, digits);
        // For example, round(16.66666, 3) gives 16667 / 1000 = 16.667.
        return Math.round(v * f) / f;
    }
}
