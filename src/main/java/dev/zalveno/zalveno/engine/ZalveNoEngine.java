/*
 * Keeps one process-wide engine that owns the statistics, terrain pipeline, entity budget, light
 * queue, rebuild and compile budgets, and a memory watchdog. Frame-start, frame-end and
 * client-tick calls do nothing while no world is loaded. Otherwise they update the engine's own
 * statistics and rebuild queue, then forward to an optional ClientHook. Static flags record which
 * mixins applied, and two helpers turn them into an all-present check and a list of absent names.
 * init must run before get returns non-null.
 */
package dev.zalveno.zalveno.engine;

import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.optim.EntityBudget;
import dev.zalveno.zalveno.optim.LightRevisionTracker;
import dev.zalveno.zalveno.optim.LightUpdateQueue;
import dev.zalveno.zalveno.optim.SectionCompileBudget;
import dev.zalveno.zalveno.optim.SectionRebuildQueue;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import net.minecraft.world.level.LevelAccessor;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZalveNoEngine implements EntityBudget.ZalveNoEngineHolder {

    /**
     * Names of the mixins that are expected to apply.
     */
    public static final String[] EXPECTED_MIXINS = {
            "LevelRendererHook",
            "SectionRebuildThrottle",
            "SectionCompileThrottle", "SectionCompileFilter", "UploadBatching", "UploadThrottle", "TransparencySortThrottle", "NameTagCull", "BlockEntityTickThrottle", "BlockEntityRenderCull", "ParticleCounter", "ItemFrameLod", "BeaconLod",
            "EntityTickThrottle",
            "ParticleThrottle",
            "EntityRenderCull",
            "RenderToggles"
    };

    /**
     * Each flag starts false and is expected to be set to true once its mixin applies. This class
     * only reads these flags.
     */
    public static boolean MIXIN_LEVEL_RENDERER = false;
    public static boolean MIXIN_SECTION_THROTTLE = false;
    public static boolean MIXIN_SECTION_COMPILE = false;
    public static boolean MIXIN_SECTION_FILTER = false;
    public static boolean MIXIN_UPLOAD = false;
    public static boolean MIXIN_UPLOAD_THROTTLE = false;
    public static boolean MIXIN_TRANSPARENCY = false;
    public static boolean MIXIN_NAMETAG = false;
    public static boolean MIXIN_BE_TICK = false;
    public static boolean MIXIN_BE_LOD = false;
    public static boolean MIXIN_ENTITY_TICK = false;
    public static boolean MIXIN_PARTICLE_COUNT = false;
    public static boolean MIXIN_PARTICLE = false;
    public static boolean MIXIN_ENTITY_CULL = false;
    public static boolean MIXIN_LAYER_CULL = false;
    public static boolean MIXIN_RENDER_TOGGLES = false;
    public static boolean INJ_PARTICLE_COUNT = false;
    public static boolean INJ_PARTICLE_THROTTLE = false;
    public static boolean INJ_ENTITY_CULL = false;
    public static boolean INJ_BE_CULL = false;
    public static boolean INJ_LAYER_CULL = false;

    /**
     * Created by init; null until then.
     */
    private static ZalveNoEngine instance;

    private static ClientHook clientHook;

    /**
     * Volatile, so a write made on one thread is seen by the next read on another.
     */
    private static volatile boolean worldLoaded = false;

    /**
     * Field initializers run in textual order, so TerrainPipeline, EntityBudget and the later
     * subsystems receive this while fields declared after them are still null. Their constructors
     * must not read those later fields.
     */
    public final RenderStatistics stats = new RenderStatistics();
    public final TerrainPipeline terrain = new TerrainPipeline(this);
    public final EntityBudget budget = new EntityBudget(this);
    public final LightUpdateQueue light = new LightUpdateQueue();
    public final SectionRebuildQueue rebuilds = new SectionRebuildQueue(this);
    public final SectionCompileBudget compiles = new SectionCompileBudget(this);
    public final MemoryWatchdog memory = new MemoryWatchdog();

    private ZalveNoEngine() {
    }

    public static void init() {
        // Repeat calls keep the existing instance.
        if (instance == null) instance = new ZalveNoEngine();
    }

    public static ZalveNoEngine get() {
        return instance;
    }

    /**
     * Satisfies EntityBudget.ZalveNoEngineHolder by returning the engine's own pipeline.
     */
    @Override
    public TerrainPipeline terrain() {
        return terrain;
    }

    /**
     * Passing null removes the hook; every forwarding method checks for null before calling it.
     */
    public static void setClientHook(ClientHook hook) {
        clientHook = hook;
    }

    public static boolean hasClientHook() {
        return clientHook != null;
    }

    public static void setWorldLoaded(boolean loaded) {
        worldLoaded = loaded;
    }

    public static boolean isWorldLoaded() {
        return worldLoaded;
    }

    /**
     * True only when all sixteen MIXIN_ flags are set. The INJ_ flags are not consulted here or in
     * missingMixins.
     */
    public static boolean allMixinsActive() {
        return MIXIN_LEVEL_RENDERER
                && MIXIN_SECTION_THROTTLE
                && MIXIN_SECTION_COMPILE
                && MIXIN_SECTION_FILTER
                && MIXIN_UPLOAD
                && MIXIN_UPLOAD_THROTTLE
                && MIXIN_TRANSPARENCY
                && MIXIN_NAMETAG
                && MIXIN_BE_TICK
                && MIXIN_BE_LOD
                && MIXIN_ENTITY_TICK
                && MIXIN_PARTICLE
                && MIXIN_PARTICLE_COUNT
                && MIXIN_ENTITY_CULL
                && MIXIN_LAYER_CULL
                && MIXIN_RENDER_TOGGLES;
    }

    /**
     * Appends each unset flag's name with a trailing space and trims at the end. For example, only
     * NameTag and LayerCull unset gives "NameTagCull LayerCull", and nothing unset gives "-".
     */
    public static String missingMixins() {
        StringBuilder sb = new StringBuilder();
        if (!MIXIN_LEVEL_RENDERER) sb.append("LevelRendererHook ");
        if (!MIXIN_SECTION_THROTTLE) sb.append("SectionRebuildThrottle ");
        if (!MIXIN_SECTION_COMPILE) sb.append("SectionCompileThrottle ");
        if (!MIXIN_SECTION_FILTER) sb.append("SectionCompileFilter ");
        if (!MIXIN_UPLOAD) sb.append("UploadBatching ");
        if (!MIXIN_UPLOAD_THROTTLE) sb.append("UploadThrottle ");
        if (!MIXIN_TRANSPARENCY) sb.append("TransparencySortThrottle ");
        if (!MIXIN_NAMETAG) sb.append("NameTagCull ");
        if (!MIXIN_BE_TICK) sb.append("BlockEntityTickThrottle ");
        if (!MIXIN_BE_LOD) sb.append("BlockEntityRenderCull ");
        if (!MIXIN_PARTICLE_COUNT) sb.append("ParticleCounter ");
        if (!MIXIN_ENTITY_TICK) sb.append("EntityTickThrottle ");
        if (!MIXIN_PARTICLE) sb.append("ParticleThrottle ");
        if (!MIXIN_ENTITY_CULL) sb.append("EntityRenderCull ");
        if (!MIXIN_LAYER_CULL) sb.append("LayerCull ");
        if (!MIXIN_RENDER_TOGGLES) sb.append("RenderToggles ");
        return sb.length() == 0 ? "-" : sb.toString().trim();
    }

    public void onFrameStart(Matrix4f modelView, Matrix4f projection) {
        if (!worldLoaded) return;
        // Starting the timer first means the world render time taken in onFrameEnd includes the
        // rebuild-queue and hook work done here.
        stats.beginFrame(System.nanoTime());
        rebuilds.beginFrame();
        if (clientHook != null) clientHook.onFrameStart(modelView, projection);
    }

    public void onFrameEnd() {
        if (!worldLoaded) return;
        // Timing stops before the hook runs, so the hook's frame-end work is outside the measured
        // time.
        stats.endFrame(System.nanoTime());
        if (clientHook != null) clientHook.onFrameEnd();
    }

    public void onClientTick() {
        if (!worldLoaded) return;
        if (clientHook != null) clientHook.onClientTick();
    }

    public void onWorldUnload(LevelAccessor level) {
        // Cleared first so that later frame, tick and watchdog calls return early until
        // setWorldLoaded(true).
        worldLoaded = false;
        light.clear();
        LightRevisionTracker.clear();
        terrain.clear();
        rebuilds.clear();
        budget.reset();
        // Frame timings and heap figures survive into the next world.
        stats.resetWorldStats();
    }

    /**
     * An inner class, so it reads worldLoaded and writes into the enclosing engine's stats.
     */
    public final class MemoryWatchdog {

        /**
         * A zero start makes the first call sample immediately. The -1 GC values mean no baseline
         * yet.
         */
        private long lastSample = 0;
        private long lastGcCount = -1;
        private long lastGcTime = -1;
        private boolean warned;

        public void sample() {
            if (!worldLoaded) return;
            long now = System.currentTimeMillis();
            // sample at most every two seconds
            if (now - lastSample < 2000) return;
            lastSample = now;

            Runtime rt = Runtime.getRuntime();
            long used = rt.totalMemory() - rt.freeMemory();
            long max = rt.maxMemory();

            long gcCount = 0, gcTime = 0;
            // Totals are summed over every collector bean the JVM reports.
            for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
                gcCount += bean.getCollectionCount();
                gcTime += bean.getCollectionTime();
            }
            // GC figures are reported as deltas since the previous sample
            if (lastGcCount >= 0) {
                stats.gcCount = gcCount - lastGcCount;
                stats.gcTimeMs = gcTime - lastGcTime;
            }
            // On the first sample only the baseline is stored, so the stats GC fields keep their
            // previous values.
            lastGcCount = gcCount;
            lastGcTime = gcTime;

            stats.usedHeap = used;
            stats.committedHeap = rt.totalMemory();
            stats.maxHeap = max;

            ModConfig.Client.Memory cfg = ModConfig.CLIENT.memory;
            // Compares whole megabytes: with a threshold of 2048, 2048.9 MB used truncates to
            // 2048, which is not above it.
            if (cfg.watchdog.get()
                    && used / (1024 * 1024) > cfg.thresholdMb.get()) {
                // The flag makes the warning log once per crossing. It resets when usage is back
                // at or under the threshold or the watchdog is off.
                if (!warned) {
                    warned = true;
                    log.warn("[ZalveNo] Куча {} / {} МБ — порог {} МБ превышен. При долгой игре это обычно утечка: проверь другие моды, увеличь -Xmx в лаунчере или включи memory.autoGc.",
                            used / (1024 * 1024), max / (1024 * 1024), cfg.thresholdMb.get());
                }
                // Unlike the warning, this repeats on every sample that is over the threshold, at
                // most once every two seconds.
                if (cfg.autoGc.get()) System.gc();
            } else {
                warned = false;
            }
        }

        public String summary() {
            // Reports the last sampled values, for example "1536/4096 MB" for 1.5 GiB of 4 GiB.
            // Before any sample it reports "0/0 MB".
            return (stats.usedHeap / (1024 * 1024)) + "/"
                    + (stats.maxHeap / (1024 * 1024)) + " MB";
        }
    }

    private static final Logger log = LoggerFactory.getLogger("ZalveNo");
}
