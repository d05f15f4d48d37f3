/*
 * Draws a statistics panel in a chosen screen corner, with an optional frame-time bar graph under
 * it. Each render call stores the latest frame time into a 96-slot ring buffer. It rebuilds the
 * text lines, their colours and the widest line width through rebuildText at most once every 250
 * ms. It then draws the backdrop, the scaled text from that cache and, if enabled, the graph that
 * drawGraph reads back from the ring buffer. All of this state is static and shared between the
 * three methods, and any exception during a render call is swallowed.
 */
package dev.zalveno.zalveno.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;
import dev.zalveno.zalveno.engine.RenderStatistics;
import dev.zalveno.zalveno.optim.EntityPerformance;
import dev.zalveno.zalveno.optim.FramePhasePerformance;
import dev.zalveno.zalveno.optim.LightPerformance;
import dev.zalveno.zalveno.optim.LobbyRenderPerformance;
import dev.zalveno.zalveno.optim.ParticlePerformance;
import dev.zalveno.zalveno.optim.ParticleTickProfiler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * HUD-оверлей со статистикой: FPS / p50 / p95 / p99 кадра, стоимость мира,
 * секции, частицы, кучу, GC и строку бенчмарка.
 */
public final class HudOverlay {

    private HudOverlay() {}

    /**
     * GRAPH is a ring buffer of frame times in milliseconds; graphIndex is the slot the next
     * sample goes into, so graphIndex - 1 (wrapped) holds the newest sample and unwritten slots
     * read as 0.
     */
    private static final int GRAPH_SIZE = 96;
    private static final double[] GRAPH = new double[GRAPH_SIZE];
    private static int graphIndex;
    /**
     * Deadline on the System.nanoTime clock for the next text rebuild; its initial 0 and the empty
     * cache both force a rebuild on the first render.
     */
    private static long nextTextRefreshNanos;
    /**
     * cachedLines and cachedColors are parallel lists, where colour i belongs to line i;
     * rebuildText replaces both together with cachedWidth, so render never sees lists of different
     * lengths.
     */
    private static List<String> cachedLines = List.of();
    private static List<Integer> cachedColors = List.of();
    private static int cachedWidth;

    /**
     * Colours are ARGB ints with a fully opaque alpha byte.
     */
    private static final int TEXT = 0xFFE8E8E8;
    private static final int GOOD = 0xFF7FE08A;
    private static final int WARN = 0xFFFFC266;
    private static final int BAD  = 0xFFFF7B7B;
    private static final int TITLE = 0xFF8FC9FF;
    private static final int DIM   = 0xFF9A9A9A;

    public static void render(GuiGraphics g) {
        try {
            // These checks come before the graph sample is stored, so nothing is recorded or drawn
            // until the HUD is enabled and the engine, level and font all exist.
            if (!ModConfig.CLIENT.hud.enabled.get()) return;
            ZalveNoEngine engine = ZalveNoEngine.get();
            Minecraft mc = Minecraft.getInstance();
            if (engine == null || mc.level == null || mc.font == null) return;
            RenderStatistics s = engine.stats;

            // История кадров — всегда, чтобы график не «дырявил» при включении.
            GRAPH[graphIndex] = s.lastFrameMs;
            // Wraps the write index, so after slot 95 the next sample goes to slot 0 and
            // overwrites the oldest value.
            graphIndex = (graphIndex + 1) % GRAPH_SIZE;

            long nowNanos = System.nanoTime();
            // Every rebuild adds at least the title line, so the empty check only matters before
            // the first rebuild.
            if (cachedLines.isEmpty() || nowNanos >= nextTextRefreshNanos) {
                rebuildText(mc, engine, ModConfig.CLIENT.hud.detailed.get());
                // Текст и ширина пересчитываются не чаще четырёх раз в секунду,
                // а не на каждом кадре.
                nextTextRefreshNanos = nowNanos + 250_000_000L;
            }
            int lineH = 10;
            int pad = 4;
            // Per the checks below, corner 1 is top-right, 2 is bottom-left and 3 is bottom-right;
            // 0 and any other value fall back to top-left.
            int corner = ModConfig.CLIENT.hud.corner.get();
            int screenW = mc.getWindow().getGuiScaledWidth();
            int screenH = mc.getWindow().getGuiScaledHeight();
            // The text is drawn scaled, so the panel is anchored and backed at its scaled size.
            float scale = ModConfig.CLIENT.hud.scale.get().floatValue();
            // cachedWidth is measured at font scale 1, so it is scaled here to match the drawn
            // text; for example, 150 px at scale 0.8 becomes 120, and 12 lines × 10 px × 0.8 give
            // a height of 96.
            int width = Math.round(cachedWidth * scale);
            int height = Math.round(cachedLines.size() * lineH * scale);
            // Right-hand corners subtract the scaled width plus both paddings: a 480 px screen
            // with width 120 gives x = 480 − 120 − 8 = 352. Bottom corners also keep an extra 14
            // px clear of the screen edge.
            int x = (corner == 1 || corner == 3) ? screenW - width - pad * 2 : pad;
            int y = (corner == 2 || corner == 3)
                    ? screenH - height - pad * 2 - 14
                    : pad;

            // Фон подложки (лёгкая прозрачность, чтобы текст читался на любой сцене).
            g.fill(x - 2, y - 2, x + width + 3, y + height + 1, 0xA0000000);

            // Scaling is applied only inside this push/pop pair; the backdrop and graph are drawn
            // unscaled at the scaled size.
            PoseStack pose = g.pose();
            pose.pushPose();
            // The translation comes before the scale, so the panel origin stays at the unscaled
            // (x, y) while the line offsets i * lineH shrink or grow with the text.
            pose.translate(x, y, 0);
            pose.scale(scale, scale, 1f);
            for (int i = 0; i < cachedLines.size(); i++) {
                g.drawString(mc.font, cachedLines.get(i), 0, i * lineH, cachedColors.get(i), false);
            }
            pose.popPose();

            if (ModConfig.CLIENT.hud.showGraph.get()) {
                // The graph goes 4 px below the panel, is 18 px tall and spans the scaled panel
                // width.
                drawGraph(g, x, y + height + 4, width, 18);
            }
        } catch (Throwable ignored) {
            // Overlay не должен ронять клиент из-за временного состояния mc/player.
        }
    }

    /**
     * Builds the panel lines in a fixed order, each paired with its colour. The detailed flag and
     * the config toggles decide which groups appear, and the result is published to the static
     * cache all at once at the end.
     */
    private static void rebuildText(Minecraft mc, ZalveNoEngine engine, boolean detailed) {
        ModConfig.Client.Hud cfg = ModConfig.CLIENT.hud;
        RenderStatistics s = engine.stats;
        List<String> lines = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();

        add(lines, colors, "ZalveNo 1.21.1", TITLE);
        // Only the summary line and the percentile line change colour with timing: the first
        // follows the average frame time and the second follows p99.
        add(lines, colors, String.format(
                "FPS %.0f   frame avg %.2f / world %.2fms   min %.2f max %.2f",
                s.fpsOrZero(), s.avgFrameMs, s.worldRenderMs, s.minFrameMs, s.maxFrameMs),
                colorForMs(s.avgFrameMs));
        if (detailed) {
            add(lines, colors, String.format("p50 %.2f   p95 %.2f   p99 %.2fms   frames/s %d",
                    s.p50FrameMs, s.p95FrameMs, s.p99FrameMs, s.framesLastSecond), colorForMs(s.p99FrameMs));
        }

        // Авто-дистанция прорисовки: текущая дистанция, исходная и целевой FPS.
        if (ModConfig.CLIENT.render.dynamicRenderDistance.get()) {
            add(lines, colors, String.format("auto-RD: сейчас %d (макс %d), цель %d FPS",
                    s.renderDistance, ClientSetup.initialRenderDistance(), ModConfig.CLIENT.render.targetFps.get()), DIM);
        }

        if (cfg.showSections.get()) {
            add(lines, colors, String.format("sections %d / %d   cull-plan %d/%d",
                    s.renderedSections, s.totalSections, s.plannedVisibleSections, s.plannedTotalSections), TEXT);
            if (detailed) {
                add(lines, colors, String.format("chunk builds %d  uploads %d  rebuild-queue %d  plan %.2fms",
                        s.pendingChunkBuilds, s.pendingUploads, s.rebuildQueueSize,
                        engine.terrain.lastPlanMs()), DIM);
            }
        }
        // A negative entity count hides the entity lines and also the particle lines nested in
        // this block.
        if (s.entities >= 0) {
            add(lines, colors, String.format("entities %d   rendered %d / culled %d",
                    s.entities, s.renderedEntities, s.culledEntities),
                    s.culledEntities > 0 ? GOOD : TEXT);
            if (detailed) {
                add(lines, colors, String.format(
                        "blaze batch %d, %.3fms",
                        EntityPerformance.batchedBlazes(), EntityPerformance.blazeBatchRenderMs()), DIM);
                add(lines, colors, String.format(
                        "entity dispatch/living/layers/shadows %.2f/%.2f/%.2f/%.2fms",
                        EntityPerformance.dispatcherMs(), EntityPerformance.livingMs(),
                        EntityPerformance.layerMs(), EntityPerformance.shadowMs()), DIM);
                add(lines, colors, String.format(
                        "entity impostors %d, submit %.3fms, batch %.3fms",
                        EntityPerformance.renderedImpostors(), EntityPerformance.impostorMs(),
                        EntityPerformance.impostorBatchMs()), DIM);
                add(lines, colors, String.format(
                        "entity impostor candidates %d",
                        EntityPerformance.impostorCandidates()), DIM);
                add(lines, colors, String.format(
                        "world setup/compile/terrain/BE/cull %.2f/%.2f/%.2f/%.2f/%.2fms",
                        FramePhasePerformance.setupMs(), FramePhasePerformance.compileMs(),
                        FramePhasePerformance.terrainMs(), FramePhasePerformance.blockEntityMs(),
                        FramePhasePerformance.entityCullingMs()), DIM);
                add(lines, colors, String.format(
                        "lobby text/display/frame/stand/player/name %.2f/%.2f/%.2f/%.2f/%.2f/%.2fms",
                        LobbyRenderPerformance.textMs(), LobbyRenderPerformance.displayMs(),
                        LobbyRenderPerformance.itemFrameMs(), LobbyRenderPerformance.armorStandMs(),
                        LobbyRenderPerformance.playerMs(), LobbyRenderPerformance.nameTagMs()), DIM);
                add(lines, colors, String.format(
                        "lobby item-frame model cache hits %d",
                        LobbyRenderPerformance.itemFrameCacheHits()), DIM);
                add(lines, colors, String.format(
                        "lightmap rebuild %.3fms",
                        LightPerformance.updateMs()), DIM);
            }
            add(lines, colors, String.format("particles spawned %d / culled %d   alive %d   removed %d",
                    s.particlesSpawned, s.particlesCulled, engine.budget.aliveParticles(),
                    engine.budget.removedParticles()),
                    (s.particlesCulled + engine.budget.removedParticles()) > 0 ? GOOD : TEXT);
            if (detailed) {
                add(lines, colors, String.format(
                        "частицы тик/рендер %.3f / %.3fms, collision %.3fms (%d)",
                        ParticlePerformance.tickMs(), ParticlePerformance.renderMs(),
                        ParticlePerformance.collisionMs(), ParticlePerformance.collisions()), DIM);
                add(lines, colors, String.format(
                        "collision: direct %d, custom %d, vanilla %d, air-cache %d",
                        ParticlePerformance.directMoves(), ParticlePerformance.customCollisions(),
                        ParticlePerformance.vanillaCollisions(), ParticlePerformance.airCacheHits()), DIM);
                add(lines, colors, "particle tick hot: " + ParticleTickProfiler.hottestClass(), DIM);
            }
        }
        if (detailed) {
            add(lines, colors, String.format("light queue %d (flushed %d)  RD %d",
                    s.lightQueueSize, s.lightFlushedLast, s.renderDistance), DIM);
        }
        if (cfg.showMemory.get()) {
            // Integer division truncates to whole megabytes; for example, 1,610,612,736 bytes
            // gives 1536.
            add(lines, colors, String.format("heap %d / %d MB   GC %d (%dms)",
                    s.usedHeap / (1024 * 1024), s.maxHeap / (1024 * 1024),
                    s.gcCount, s.gcTimeMs), TEXT);
        }

        // Строка бенчмарка — только если что-то происходит или только что отчиталось.
        String bench = ClientSetup.benchmark().statusLine();
        // An active benchmark shows its status line; otherwise the last report is shown if it is
        // non-empty, and when there is neither, no benchmark line is added.
        if (ClientSetup.benchmark().isActive()) {
            add(lines, colors, "benchmark: " + bench, WARN);
        } else if (!ClientSetup.benchmark().lastReport().isEmpty()) {
            add(lines, colors, ClientSetup.benchmark().lastReport(), DIM);
        }

        // Measures the widest line in unscaled font pixels; render multiplies it by the HUD scale.
        int width = 0;
        for (String l : lines) width = Math.max(width, mc.font.width(l));
        // The cache fields get fresh lists instead of edits to the old ones, so a render never
        // reads a half-built list.
        cachedLines = lines;
        cachedColors = colors;
        cachedWidth = width;
    }

    private static void add(List<String> l, List<Integer> c, String text, int color) {
        l.add(text); c.add(color);
    }

    /**
     * The thresholds match the 60 and 30 FPS frame budgets: 12 ms is GOOD, 20 ms is WARN and 40 ms
     * is BAD.
     */
    private static int colorForMs(double ms) {
        return ms <= 16.7 ? GOOD : ms <= 33.4 ? WARN : BAD;
    }

    /**
     * Draws up to `columns` bars, each 1 px wide on a 2 px pitch. The newest sample sits at the
     * left edge and older samples follow to the right, sampled every `step` slots back through the
     * ring buffer.
     */
    private static void drawGraph(GuiGraphics g, int x, int y, int width, int height) {
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, 0x90000000);
        // Шкала не ниже 33.4 мс и растёт до максимума истории кадров.
        double ceiling = 33.4;
        // The ceiling covers all 96 slots, including those the sampling skips, so a spike anywhere
        // in the history flattens every bar.
        for (double v : GRAPH) ceiling = Math.max(ceiling, v);

        // With width 120 this gives 30 columns and step 96 / 30 = 3, so every third sample is
        // shown; with width 20 the floor of 8 columns gives step 12. The loop also stops once gx
        // reaches the right edge.
        int columns = Math.min(GRAPH_SIZE, Math.max(8, width / 4));
        int step = Math.max(1, GRAPH_SIZE / columns);
        for (int i = 0, gx = x; i < columns && gx < x + width; i++, gx += 2) {
            // floorMod keeps the backwards index in 0..95; with graphIndex 0 and i 0 it yields 95,
            // the newest sample.
            int idx = Math.floorMod(graphIndex - 1 - i * step, GRAPH_SIZE);
            double v = GRAPH[idx];
            // Bar height is the value's share of the ceiling, with at least 1 px: 16.7 ms under a
            // 33.4 ms ceiling at height 18 gives 9 px.
            int h = Math.max(1, (int) Math.round(Math.min(1.0, v / ceiling) * height));
            int color = colorForMs(v);
            g.fill(gx, y + height - h, gx + 1, y + height, color);
        }
    }
}
