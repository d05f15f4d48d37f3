package dev.zalveno.zalveno.client;

import dev.zalveno.zalveno.Zalveno;
import dev.zalveno.zalveno.command.ZalveNoCommand;
import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ClientHook;
import dev.zalveno.zalveno.engine.ZalveNoEngine;
import dev.zalveno.zalveno.optim.EntityBudget;
import dev.zalveno.zalveno.optim.SectionCompileBudget;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Matrix4f;

/**
 * Client wiring: registers key bindings and drives the engine subsystems from client
 * event and render hooks.
 */
@EventBusSubscriber(modid = "zalveno", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {
    public static final String CATEGORY = "key.categories.zalveno";

    private static KeyMapping keyHud;
    private static KeyMapping keyBenchmark;
    private static KeyMapping keyConfig;
    private static KeyMapping keyReload;

    private static final BenchmarkRunner BENCHMARK = new BenchmarkRunner();
    private static final EntityOcclusion ENTITY_OCCLUSION = new EntityOcclusion();

    /** Snapshot of the player's render-distance option at level load. -1 if unknown. */
    private static int initialRenderDistance = -1;

    /** Whether the mixin check has run; it is done once, on the first live tick. */
    private static boolean mixinsChecked = false;
    /** Slow-tick counter for periodic diagnostics (every 40 ticks = ~2 s). */
    private static int diagTicks = 0;

    /** Set once the engine hooks have been installed on the first level load. */
    private static boolean initializedForWorld = false;

    private static Boolean shadowToggleAvailable;
    private static Object shadowDispatcher;

    private ClientSetup() {}

    /** Kept for the mod constructor; listeners are registered through annotations. */
    public static void init(IEventBus modEventBus) {
        // Engine creation is deferred to the first level load.
    }

    public static BenchmarkRunner benchmark() { return BENCHMARK; }

    public static EntityOcclusion entityOcclusion() { return ENTITY_OCCLUSION; }

    /** Render distance snapshot taken at level load; 12 if it is not known yet. */
    public static int initialRenderDistance() { return initialRenderDistance < 0 ? 12 : initialRenderDistance; }

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        // GLFW key codes: 297 = F8, 296 = F7, 295 = F6, 298 = F9
        keyHud = new KeyMapping("key.zalveno.hud", 297, CATEGORY);
        keyBenchmark = new KeyMapping("key.zalveno.benchmark", 296, CATEGORY);
        keyConfig = new KeyMapping("key.zalveno.config", 295, CATEGORY);
        keyReload = new KeyMapping("key.zalveno.reload", 298, CATEGORY);
        event.register(keyHud); event.register(keyBenchmark); event.register(keyConfig); event.register(keyReload);
    }

    /** Command-registration hook on the game bus. */
    @EventBusSubscriber(modid = "zalveno", bus = EventBusSubscriber.Bus.GAME)
    public static final class CommandEvents {
        @SubscribeEvent
        public static void onRegisterCommands(RegisterCommandsEvent event) { ZalveNoCommand.register(event); }
    }

    /** Level load / unload hooks on the game bus. */
    @EventBusSubscriber(modid = "zalveno", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
    public static final class WorldEvents {
        @SubscribeEvent
        public static void onLevelLoad(LevelEvent.Load event) {
            // In singleplayer the server's levels fire this too, on the server thread.
            if (!event.getLevel().isClientSide()) return;
            // Install lazy-compile marker and entity budget once per process.
            if (!initializedForWorld) {
                initializedForWorld = true;
                ZalveNoEngine.init();
                ZalveNoEngine.setClientHook(new ClientHookImpl());
                // Lazy section compile: mark UNCOMPILED sections dirty so vanilla queues builds.
                // Safe even if the accessors are not found — guarded by try/catch.
                SectionCompileBudget.setMarker(section -> {
                    try {
                        SectionRenderDispatcher.RenderSection s = (SectionRenderDispatcher.RenderSection) section;
                        if (s.getCompiled() == SectionRenderDispatcher.CompiledSection.UNCOMPILED) s.setDirty(true);
                    } catch (Throwable ignored) {}
                });
                EntityBudget.setEntityOcclusionProvider(new EntityBudget.EntityOcclusionProvider() {
                    @Override public boolean isOccludedByEntity(int id) { return ENTITY_OCCLUSION.isOccludedByEntity(id); }
                    @Override public boolean isRenderAllowed(int id) { return ENTITY_OCCLUSION.isRenderAllowed(id); }
                    @Override public int allowedCount() { return ENTITY_OCCLUSION.allowedCount(); }
                });
            }
            // Snapshot the player's chosen render distance.
            try { initialRenderDistance = Minecraft.getInstance().options.renderDistance().get(); }
            catch (Throwable t) { initialRenderDistance = 12; }
            ZalveNoEngine.setWorldLoaded(true);

            // Welcome notification on first world load.
            Path marker = FMLPaths.CONFIGDIR.get().resolve("zalveno_welcome.txt");
            // The marker file is created before the notification is shown, so if showing it fails,
            // the welcome is not offered again.
            if (!Files.exists(marker)) {
                try {
                    Files.createFile(marker);
                    String welcome = "Добро пожаловать в Zalveno!\n"
                            + "Мод для оптимизации FPS.\n\n"
                            + "F6 — Настройки\n"
                            + "F7 — Бенчмарк\n"
                            + "F8 — Оверлей (HUD)\n\n"
                            + "Метки [СИЛЬНО] [СРЕДНЕ] [НИЗКО]\n"
                            + "показывают влияние на буст FPS.";
                    ZalvenoNotification.show(welcome, 20);
                } catch (Exception e) { /* ignore */ }
            }
        }

        @SubscribeEvent
        public static void onLevelUnload(LevelEvent.Unload event) {
            if (!event.getLevel().isClientSide()) return;
            // The distance lowered by the dynamic render distance goes back to the player's, so the
            // next level's snapshot and the saved option are the player's choice.
            if (initialRenderDistance >= 0 && ModConfig.isLoaded() && ModConfig.CLIENT.render.dynamicRenderDistance.get())
                ClientRenderDistance.setRenderDistance(Minecraft.getInstance(), initialRenderDistance);
            ZalveNoEngine.setWorldLoaded(false);
            // The flag is cleared before the engine is notified. Tick and frame hooks check it, so
            // they stop working on the level being unloaded.
            ZalveNoEngine e = ZalveNoEngine.get();
            if (e != null) e.onWorldUnload(event.getLevel());
            ENTITY_OCCLUSION.clear();
        }
    }

    /** Per-tick driver on the game bus. */
    @EventBusSubscriber(modid = "zalveno", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
    public static final class ClientEvents {
        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            if (!ModConfig.isLoaded() || !ZalveNoEngine.isWorldLoaded()) return;
            ZalveNoEngine engine = ZalveNoEngine.get();
            if (engine == null) return;

            // Verify mixins once, on the first live tick.
            if (!mixinsChecked) {
                mixinsChecked = true;
                if (!ZalveNoEngine.allMixinsActive()) {
                    Zalveno.LOGGER.warn("[ZalveNo] Миксины не применились: {}. Зависимые оптимизации отключены.",
                            ZalveNoEngine.missingMixins());
                } else {
                    Zalveno.LOGGER.info("[ZalveNo] Все миксины применились: {}", String.join(", ", ZalveNoEngine.EXPECTED_MIXINS));
                }
            }

            engine.onClientTick();

            // Each loop drains every click queued since the last tick, so two presses of the HUD
            // key in one tick toggle it twice.
            while (keyHud != null && keyHud.consumeClick())
                ModConfig.CLIENT.hud.enabled.set(!ModConfig.CLIENT.hud.enabled.get());
            while (keyBenchmark != null && keyBenchmark.consumeClick())
                BENCHMARK.toggle(ModConfig.CLIENT.benchmark.defaultSeconds.get());
            while (keyConfig != null && keyConfig.consumeClick())
                Minecraft.getInstance().setScreen(new ConfigScreen(null));
            while (keyReload != null && keyReload.consumeClick())
                resetQuality();
        }

        @SubscribeEvent
        public static void onRenderGui(RenderGuiEvent.Post event) {
            if (!ModConfig.isLoaded() || !ZalveNoEngine.isWorldLoaded()) return;
            ZalvenoNotification.render(event.getGuiGraphics());
            HudOverlay.render(event.getGuiGraphics());
        }
    }

    /** Bridges engine subsystems to vanilla. */
    static final class ClientHookImpl implements ClientHook {
        private final SectionSourceImpl source = new SectionSourceImpl();
        private long lastTickNanos = 0L;

        @Override
        public void onClientTick() {
            if (!ModConfig.isLoaded() || !ZalveNoEngine.isWorldLoaded()) return;
            Minecraft mc = Minecraft.getInstance();
            ZalveNoEngine e = ZalveNoEngine.get();
            if (e == null || mc.level == null) return;

            // Measure TPS-ish timing (ms between consecutive client ticks).
            long now = System.nanoTime();
            // The very first tick has no previous timestamp, so no interval is recorded for it.
            // For example, a 50,000,000 ns gap between ticks gives 50.0 ms.
            if (lastTickNanos != 0L) e.stats.clientTickMs = (now - lastTickNanos) / 1_000_000.0;
            lastTickNanos = now;
            e.stats.tick();

            // Feed the player position to the light budget.
            // Reset each tick so we don't accumulate stale player positions.
            e.light.beginPlayerUpdate();
            if (mc.player != null) {
                Vec3 p = mc.player.position();
                e.light.addPlayer(p.x, p.y, p.z);
            }
            e.light.endPlayerUpdate();
            e.light.flush(mc.level, ModConfig.CLIENT.light.budgetPerTick.get());

            // Count render statistics for the HUD.
            sampleWorld(mc, e);

            // Sync the budget's view direction from vanilla.
            applyViewDirection(mc, e);

            // Entity-count based shadow budget.
            applyShadowBudget(mc, e);

            // Every ~2 s, log an error if key mixins or injectors failed to apply.
            if (++diagTicks >= 40) {
                diagTicks = 0;
                if (!ZalveNoEngine.allMixinsActive()) {
                    Zalveno.LOGGER.error("[ZalveNo] НЕ ПРИМЕНИЛИСЬ МИКСИНЫ: {} — зависимые оптимизации выключены",
                            ZalveNoEngine.missingMixins());
                }
                StringBuilder inj = new StringBuilder();
                if (!ZalveNoEngine.INJ_PARTICLE_COUNT)    inj.append("ParticleCounter.tick() ");
                if (!ZalveNoEngine.INJ_PARTICLE_THROTTLE) inj.append("ParticleThrottle.addParticle() ");
                if (!ZalveNoEngine.INJ_ENTITY_CULL)       inj.append("EntityRenderCull.shouldRender() ");
                if (!ZalveNoEngine.INJ_LAYER_CULL)        inj.append("LayerCull.render() ");
                if (inj.length() > 0) {
                    Zalveno.LOGGER.error("[ZalveNo] ИНЖЕКТОРЫ НЕ РАБОТАЮТ: {}", inj.toString().trim());
                }
            }

            e.budget.beginTick();
            BENCHMARK.onClientTick(mc);
            ClientRenderDistance.tick(mc, e);
            e.memory.sample();
        }

        @Override
        public void onFrameStart(Matrix4f modelView, Matrix4f projection) {
            if (!ModConfig.isLoaded() || !ZalveNoEngine.isWorldLoaded()) return;
            Minecraft mc = Minecraft.getInstance();
            ZalveNoEngine e = ZalveNoEngine.get();
            if (e == null || mc.level == null || mc.player == null || mc.levelRenderer == null) return;
            // Per-frame budget setup.
            e.budget.setFrameContext(e.stats.lastFrameMs);
            e.budget.beginFrame();
            e.budget.setLevel(mc.level);
            applyViewDirection(mc, e);
            e.compiles.beginFrame(e.stats.lastFrameMs);
            ENTITY_OCCLUSION.buildIfNeeded();
            // Release pending compile retries.
            e.compiles.flushRetries();
            applyAdaptiveShadows(e.stats.lastFrameMs);
            // The per-frame budget, compile and shadow setup above runs even when culling is off.
            // Only the terrain plan request depends on these switches.
            if (!ModConfig.CLIENT.render.masterSwitch.get() || !ModConfig.CLIENT.render.frustumCulling.get()) return;

            Camera cam = VanillaBridge.mainCamera(mc);
            if (cam == null) return;
            Vec3 pos = cam.getPosition();
            ClientHook.CameraState state = new ClientHook.CameraState(
                    pos.x, pos.y, pos.z, cam.getYRot(), cam.getXRot(), fov(mc), renderDistance(mc));
            // Vertical scan bounds: ySpan sections above and below the camera's section.
            int camSecY = (int) Math.floor(pos.y / 16.0);
            int ySpan = 12;
            // The range is clamped to the level's build height. For a camera at y = 70 (section
            // 4), the range is 4 - 12 = -8 up to 16, clamped to -4..16 when the level spans
            // sections -4..19.
            int minSec = Math.max(source.minSection(), camSecY - ySpan);
            int maxSec = Math.min(source.maxSection(), camSecY + ySpan);
            e.terrain.requestPlan(state, modelView, projection,
                    ModConfig.CLIENT.render.swapMatrices.get(),
                    Math.min(renderDistance(mc) + ModConfig.CLIENT.render.planPadding.get(),
                             ModConfig.CLIENT.render.maxPlanRadius.get()),
                    minSec, maxSec);
        }

        @Override
        public void onFrameEnd() {
            if (!ZalveNoEngine.isWorldLoaded()) return;
            ZalveNoEngine e = ZalveNoEngine.get();
            if (e == null) return;
            e.terrain.onFrameRendered();
            e.rebuilds.flush();
            BENCHMARK.onFrame();
        }

        private void sampleWorld(Minecraft mc, ZalveNoEngine e) {
            if (mc.level == null) return;
            try {
                e.stats.renderedSections = mc.levelRenderer.countRenderedSections();
                e.stats.totalSections = (int) mc.levelRenderer.getTotalSections();
            } catch (Throwable ignored) { }
            e.stats.renderDistance = renderDistance(mc);
            // Dispatcher queue sizes, read through VanillaBridge.
            Object disp = VanillaBridge.sectionDispatcher(mc.levelRenderer);
            e.stats.pendingChunkBuilds = VanillaBridge.intStat(disp, "getToBatchCount", 0);
            e.stats.pendingUploads = VanillaBridge.intStat(disp, "getToUpload", 0);
            // The fallback here is -1 rather than 0, so an unreadable buffer count is not shown as
            // zero free buffers.
            e.stats.freeBuffers = VanillaBridge.intStat(disp, "getFreeBufferCount", -1);
            e.stats.entities = VanillaBridge.countEntities(mc.level);
            e.stats.renderedEntities  = e.budget.renderedEntities();
            e.stats.culledEntities    = e.budget.culledEntities();
            e.stats.particlesSpawned  = e.budget.spawnedParticles();
            e.stats.particlesCulled   = e.budget.culledParticles();
            e.stats.rebuildQueueSize  = e.rebuilds.queueSize();
            e.stats.rebuildDeferredTotal = e.rebuilds.deferredTotal();
            e.stats.plannedVisibleSections = e.terrain.plannedVisible();
            e.stats.plannedTotalSections   = e.terrain.plannedTotal();
            // The number of culled sections is derived as the planned total minus the planned
            // visible count.
            e.stats.plannedCulledSections  = e.terrain.plannedTotal() - e.terrain.plannedVisible();
            e.stats.lightQueueSize   = e.light.size();
            e.stats.lightFlushedLast = e.light.lastFlushed();
            e.stats.lightDeferredTotal = e.light.deferredTotal();
        }

        private final class SectionSourceImpl implements SectionSource {
            @Override public int renderDistance() { return ClientSetup.renderDistance(Minecraft.getInstance()); }
            @Override public boolean isChunkLoaded(int cx, int cz) {
                Minecraft mc = Minecraft.getInstance();
                if (mc.level == null) return false;
                try { return !mc.level.getChunk(cx, cz).isEmpty(); } catch (Throwable t) { return false; }
            }
            @Override public int minSection() {
                Minecraft mc = Minecraft.getInstance();
                // The build height is shifted right by 4 to get a section index, which is floor
                // division by 16. Without a level, the fallbacks are sections -4 and 19.
                return mc.level == null ? -4 : mc.level.getMinBuildHeight() >> 4;
            }
            @Override public int maxSection() {
                Minecraft mc = Minecraft.getInstance();
                // getMaxBuildHeight is exclusive, hence the -1. For example, a height of 320 gives
                // 320 >> 4 = 20, minus 1, which is section 19.
                return mc.level == null ? 19 : (mc.level.getMaxBuildHeight() >> 4) - 1;
            }
            @Override public int terrainHeightAt(int blockX, int blockZ) {
                Minecraft mc = Minecraft.getInstance();
                if (mc.level == null) return -1;
                try {
                    return mc.level.getHeight(Heightmap.Types.WORLD_SURFACE, blockX, blockZ);
                } catch (Throwable t) { return -1; }
            }
        }
    }

    /** Forward the vanilla look vector to the entity budget. */
    private static void applyViewDirection(Minecraft mc, ZalveNoEngine e) {
        if (!ModConfig.isLoaded() || !ZalveNoEngine.isWorldLoaded()) return;
        double[] look = VanillaBridge.viewVector(mc);
        if (look != null) e.budget.setViewDirection(look[0], look[1], look[2]);
    }

    /** Disable shadows when the entity count reaches 24. Re-enable when the crowd thins. */
    private static void applyShadowBudget(Minecraft mc, ZalveNoEngine e) {
        if (shadowToggleAvailable == null) {
            // First tick: find the dispatcher and check that shadows can be toggled.
            Object dispatcher = VanillaBridge.entityRenderDispatcher(mc);
            // The first tick only probes: shadowToggleAvailable becomes true when a dispatcher
            // exists and shadows could be switched on, otherwise false. Being non-null afterwards,
            // it keeps this probe from running again, and a false result leaves shadowState
            // unchanged.
            shadowToggleAvailable = dispatcher != null && VanillaBridge.setRenderShadow(dispatcher, true);
            if (shadowToggleAvailable) { shadowDispatcher = dispatcher; shadowState = true; }
            return;
        }
        // Toggle based on entity count: shadows on below 24 entities, off otherwise.
        boolean want = e.stats.entities < 24;
        // Only calls setRenderShadow when the wanted state differs from shadowState; shadowState
        // changes only if that call reports success, so a failed toggle is tried again on the next
        // tick.
        if (want != shadowState) {
            if (VanillaBridge.setRenderShadow(shadowDispatcher, want)) shadowState = want;
        }
    }

    private static boolean shadowState = true;

    // ---- Public quality reset ----

    /** Reset all adaptive quality state so it reinitialises on the next tick. */
    public static void resetQuality() {
        ClientRenderDistance.reset();
        // Only the adaptive-shadow state is reset here. The entity-count shadow state
        // (shadowToggleAvailable, shadowState) keeps its values across a reset. Shadows forced off
        // get the player's setting back first, so the next frame captures that and not the forced
        // false.
        if (shadowsOff) VanillaBridge.setEntityShadows(Minecraft.getInstance(), shadowsOriginal);
        shadowsInitialized = false;
        shadowsOff = false;
        ENTITY_OCCLUSION.clear();
        ZalveNoEngine e = ZalveNoEngine.get();
        if (e != null) {
            e.terrain.clear();
            e.budget.reset();
        }
    }

    // ---- Adaptive shadows ----
    // Turn entity shadows off while frames are slow (> 33 ms) and restore the player's
    // setting once they recover (< 20 ms).

    private static boolean shadowsInitialized = false;
    private static boolean shadowsOff = false;
    private static boolean shadowsOriginal = true;

    private static void applyAdaptiveShadows(double frameMs) {
        if (!ModConfig.isLoaded() || !ZalveNoEngine.isWorldLoaded()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.options == null) return;

        // When adaptive shadows are turned off in the config, the captured setting is restored
        // once, and the state is cleared so a later re-enable captures the setting afresh.
        if (!ModConfig.CLIENT.render.adaptiveShadows.get()) {
            if (shadowsInitialized) {
                VanillaBridge.setEntityShadows(mc, shadowsOriginal);
                shadowsInitialized = false;
                shadowsOff = false;
            }
            return;
        }

        // The player's own setting is captured once, before any change is made, so shadowsOriginal
        // always holds the setting in force before shadows were forced off. When the option cannot
        // be read, the method retries on the next frame.
        if (!shadowsInitialized) {
            Boolean current = VanillaBridge.entityShadows(mc);
            if (current == null) return;
            shadowsOriginal = current;
            shadowsInitialized = true;
            shadowsOff = false;
        }

        // The gap between 33 ms and 20 ms is hysteresis. A frame time between the two keeps the
        // current state, so shadows do not flicker when frame times hover near one threshold.
        if (!shadowsOff && frameMs > 33.0) {
            VanillaBridge.setEntityShadows(mc, false);
            shadowsOff = true;
        } else if (shadowsOff && frameMs < 20.0) {
            VanillaBridge.setEntityShadows(mc, shadowsOriginal);
            shadowsOff = false;
        }
    }

    // ---- Option helpers and dynamic render distance ----

    static int renderDistance(Minecraft mc) {
        try { return mc.options.renderDistance().get(); }
        catch (Throwable t) { return 12; }
    }

    static double fov(Minecraft mc) {
        try { return mc.options.fov().get(); }
        catch (Throwable t) { return 70.0; }
    }

    static double aspect() {
        Minecraft mc = Minecraft.getInstance();
        try {
            // Both sides are clamped to at least 1, which avoids a zero height (for example, a
            // minimized window) producing division by zero or an infinite ratio.
            int w = Math.max(1, mc.getWindow().getWidth());
            int h = Math.max(1, mc.getWindow().getHeight());
            return (double) w / (double) h;
        } catch (Throwable t) { return 16.0 / 9.0; }
    }

    static final class ClientRenderDistance {
        private static double smoothedFps = -1.0;
        private static int cooldown = 0;

        private ClientRenderDistance() {}

        public static void reset() { smoothedFps = -1.0; cooldown = 0; }

        public static void tick(Minecraft mc, ZalveNoEngine e) {
            if (!ModConfig.isLoaded() || !ZalveNoEngine.isWorldLoaded()) return;
            ModConfig.Client.Render cfg = ModConfig.CLIENT.render;
            if (!cfg.dynamicRenderDistance.get()) return;
            if (mc.level == null) return;
            // The field is read directly rather than through initialRenderDistance(), which would
            // return 12 instead of the negative marker.
            if (ClientSetup.initialRenderDistance < 0) return; // not yet loaded

            double fps = e.stats.fpsOrZero();
            if (fps <= 0.0) return;

            // Exponential smoothing of the measured FPS.
            smoothedFps = smoothedFps < 0.0 ? fps : smoothedFps * 0.9 + fps * 0.1;

            int current = renderDistance(mc);
            // min is capped at the distance taken at level load, and max is that distance (never
            // below min). The dynamic distance therefore never rises above what the player had
            // chosen.
            int min = Math.min(cfg.minRenderDistance.get(), initialRenderDistance);
            int max = Math.max(initialRenderDistance, min);

            double target = cfg.targetFps.get();

            // Wait for cooldown after changing RD so new chunks can settle and FPS re-measures.
            if (cooldown > 0) { --cooldown; return; }

            // The dead band runs from 95% to 110% of the target FPS. For a target of 60, the
            // distance drops below 57 and rises above 66.
            if (smoothedFps < target * 0.95 && current > min) {
                setRenderDistance(mc, current - 1);
                // Allow 15 ticks (~0.75 s) before acting again.
                cooldown = 15;
                // Setting smoothedFps to the target clears the averaged history, so the next
                // change needs fresh samples to move it back past the 5% or 10% band.
                smoothedFps = target; // reset to prevent double-drop
            }
            else if (smoothedFps > target * 1.10 && current < max) {
                setRenderDistance(mc, current + 1);
                // Longer cooldown when increasing RD.
                cooldown = 60;
                smoothedFps = target;
            }
        }

        private static void setRenderDistance(Minecraft mc, int value) {
            try {
                mc.options.renderDistance().set(value);
            } catch (Throwable ignored) { }
        }
    }
}
