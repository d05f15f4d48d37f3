/*
 * Writes compact performance lines to the log at the end of each frame. onFrameEnd logs a periodic
 * snapshot on a configured interval and a warning whenever the last frame exceeded the spike
 * threshold. Spike warnings are limited to one every half second. snapshot gathers render
 * statistics and per-phase timings from the other performance classes into a single formatted
 * line.
 */
package dev.zalveno.zalveno.optim;

import dev.zalveno.zalveno.Zalveno;
import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;
import dev.zalveno.zalveno.engine.RenderStatistics;

import java.util.Locale;

/**
 * Compact, rate-limited hot-spot reports suitable for normal player logs.
 */
public final class PerformanceDiagnostics {
	private static long nextPeriodicNanos;
	private static long nextSpikeNanos;

	private PerformanceDiagnostics() {
	}

	public static void onFrameEnd() {
		// Config values are read only after the config reports it is loaded.
		if (!ModConfig.isLoaded() || !ModConfig.CLIENT.diagnostics.logging.get()) return;
		long now = System.nanoTime();
		// Seconds are multiplied by a long literal, so the nanosecond interval is computed in long
		// arithmetic.
		long interval = ModConfig.CLIENT.diagnostics.intervalSeconds.get() * 1_000_000_000L;
		if (now >= nextPeriodicNanos) {
			nextPeriodicNanos = now + interval;
			logSnapshot("периодический профиль");
		}
		ZalveNoEngine engine = ZalveNoEngine.get();
		// Without an engine only the spike check is skipped; the periodic snapshot above still
		// logs a fallback message.
		if (engine == null) return;
		double threshold = ModConfig.CLIENT.diagnostics.spikeMs.get();
		// Checked independently of the periodic report, so both can log in the same frame.
		if (engine.stats.lastFrameMs >= threshold && now >= nextSpikeNanos) {
			nextSpikeNanos = now + 500_000_000L;
			Zalveno.LOGGER.warn("[ZalveNo] Длинный кадр {}ms: {}",
					String.format(Locale.ROOT, "%.2f", engine.stats.lastFrameMs), snapshot());
		}
	}

	public static void logSnapshot(String reason) {
		Zalveno.LOGGER.info("[ZalveNo] {}: {}", reason, snapshot());
	}

	private static String snapshot() {
		ZalveNoEngine engine = ZalveNoEngine.get();
		if (engine == null) return "движок не инициализирован";
		RenderStatistics stats = engine.stats;
		double tracked = ParticlePerformance.renderMs() + EntityPerformance.dispatcherMs()
				+ EntityPerformance.blazeBatchRenderMs() + EntityPerformance.impostorBatchMs()
				+ FramePhasePerformance.terrainMs() + FramePhasePerformance.blockEntityMs()
				+ FramePhasePerformance.weatherMs() + FramePhasePerformance.cloudsMs();
		// Example: world 10 ms with 7.5 ms tracked gives 2.5 ms untracked; the result is clamped
		// at 0 if the tracked phases overlap and add up to more.
		double untracked = Math.max(0, stats.worldRenderMs - tracked);
		// Locale.ROOT keeps a dot as the decimal separator whatever the player's locale.
		return String.format(Locale.ROOT,
				"frame=%.2fms world=%.2fms untracked=%.2fms setup/compile/terrain/weather/clouds/blockEntities/cull=%.2f/%.2f/%.2f/%.2f/%.2f/%.2f/%.2fms | particles tick/render/collision=%.2f/%.2f/%.2fms | entities=%d rendered=%d culled=%d allowed=%d dispatch/living/layers/shadows=%.2f/%.2f/%.2f/%.2fms | impostors=%d(%.2fms) blazeBatch=%d(%.2fms) | clientEntityTick=%.2fms serverTick=%.2fms aiSkipped=%d",
				stats.lastFrameMs, stats.worldRenderMs, untracked,
				FramePhasePerformance.setupMs(), FramePhasePerformance.compileMs(),
				FramePhasePerformance.terrainMs(), FramePhasePerformance.weatherMs(),
				FramePhasePerformance.cloudsMs(), FramePhasePerformance.blockEntityMs(),
				FramePhasePerformance.entityCullingMs(),
				ParticlePerformance.tickMs(), ParticlePerformance.renderMs(), ParticlePerformance.collisionMs(),
				stats.entities, stats.renderedEntities, stats.culledEntities, engine.budget.allowedEntities(),
				EntityPerformance.dispatcherMs(), EntityPerformance.livingMs(), EntityPerformance.layerMs(), EntityPerformance.shadowMs(),
				EntityPerformance.renderedImpostors(), EntityPerformance.impostorBatchMs(),
				EntityPerformance.batchedBlazes(), EntityPerformance.blazeBatchRenderMs(),
				EntityPerformance.clientEntityTickMs(), EntityPerformance.serverTickMs(),
				FarmSimulationPerformance.skippedAiLastTick());
	}
}
