/*
 * Defines the mod's client-side options as one NeoForge ModConfigSpec. A static initializer
 * creates a single builder, hands it to the nested Client constructor, and only then calls build()
 * to produce CLIENT_SPEC. Client pushes nine named sections, and each nested section class defines
 * its keys under the current path. Other code reads options through the ConfigValue handles
 * reachable from CLIENT. It can use isLoaded to check whether the spec has been filled from its
 * file before it reads them.
 */
package dev.zalveno.zalveno.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Static holder only; all access goes through the two static fields and isLoaded, which are set
 * once during class initialization.
 */
public final class ModConfig {
    /**
     * Root of the typed option handles; it is assigned before CLIENT_SPEC so that its definitions
     * are part of the spec that build() produces.
     */
    public static final Client CLIENT;
    /**
     * The spec holds every option defined by the Client constructor; definitions made on the
     * builder after build() would not be part of it.
     */
    public static final ModConfigSpec CLIENT_SPEC;

    static {
        // One shared builder collects all nine sections, so every option ends up in the same spec
        // rather than in separate ones.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Order matters here: Client must register all its values on the builder before build()
        // runs, since build() only covers definitions already made; swapping these two lines would
        // give a spec with none of the options.
        CLIENT = new Client(builder);
        CLIENT_SPEC = builder.build();
    }

    /**
     * Private and empty so the class cannot be instantiated; it only carries static state.
     */
    private ModConfig() {
    }

    /**
     * Delegates to CLIENT_SPEC so callers can tell whether the file has been loaded into the spec
     * before they rely on option values.
     */
    public static boolean isLoaded() {
        return CLIENT_SPEC.isLoaded();
    }

    /**
     * Its constructor is the only place that pushes section names, so every key defined below
     * lives under one of these nine paths.
     */
    public static final class Client {
        /**
         * Each section object is created while its name is pushed, so full keys take the form
         * render.masterSwitch or entities.cullFar.
         */
        public final Render render;
        public final Entities entities;
        public final Particles particles;
        public final ChunkBuild chunkBuild;
        public final Light light;
        public final Hud hud;
        public final Benchmark benchmark;
        public final Memory memory;
        public final Diagnostics diagnostics;

        /**
         * Every push is closed by a pop before the next push; a missing pop would nest the
         * following sections, turning entities into render.entities and moving every later key in
         * the file.
         */
        public Client(ModConfigSpec.Builder b) {
            b.push("render");
            this.render = new Render(b);
            b.pop();

            b.push("entities");
            this.entities = new Entities(b);
            b.pop();

            // Names such as cullFar, occlusion and maxPerFrame appear in several sections; they
            // stay separate options only because each is defined under a different pushed path.
            b.push("particles");
            this.particles = new Particles(b);
            b.pop();

            b.push("chunkBuild");
            this.chunkBuild = new ChunkBuild(b);
            b.pop();

            b.push("light");
            this.light = new Light(b);
            b.pop();

            b.push("hud");
            this.hud = new Hud(b);
            b.pop();

            b.push("benchmark");
            this.benchmark = new Benchmark(b);
            b.pop();

            b.push("memory");
            this.memory = new Memory(b);
            b.pop();

            b.push("diagnostics");
            this.diagnostics = new Diagnostics(b);
            b.pop();
        }

        /**
         * Booleans use define with a default, and integers use defineInRange with min and max, so
         * the spec treats file values outside those bounds as invalid.
         */
        public static final class Render {
            public final ModConfigSpec.ConfigValue<Boolean> masterSwitch;
            public final ModConfigSpec.ConfigValue<Boolean> frustumCulling;
            public final ModConfigSpec.ConfigValue<Boolean> useVanillaFrustum;
            public final ModConfigSpec.ConfigValue<Boolean> occlusionCulling;
            public final ModConfigSpec.ConfigValue<Integer> planIntervalFrames;
            public final ModConfigSpec.ConfigValue<Integer> maxPlanRadius;
            public final ModConfigSpec.ConfigValue<Integer> planPadding;
            public final ModConfigSpec.ConfigValue<Boolean> swapMatrices;
            public final ModConfigSpec.ConfigValue<Boolean> dynamicRenderDistance;
            public final ModConfigSpec.ConfigValue<Integer> minRenderDistance;
            public final ModConfigSpec.ConfigValue<Integer> targetFps;
            public final ModConfigSpec.ConfigValue<Boolean> skipWeather;
            public final ModConfigSpec.ConfigValue<Boolean> skipClouds;
            public final ModConfigSpec.ConfigValue<Boolean> adaptiveShadows;
            public final ModConfigSpec.ConfigValue<Boolean> fastSectionUpload;
            public final ModConfigSpec.ConfigValue<Integer> transparencySortDistance;
            public final ModConfigSpec.ConfigValue<Integer> maxUploadsPerFrame;

            public Render(ModConfigSpec.Builder b) {
                this.masterSwitch = b.comment("Master switch.").define("masterSwitch", true);
                this.frustumCulling = b.comment("Frustum culling.").define("frustumCulling", true);
                this.useVanillaFrustum = b.comment("Use vanilla Frustum.").define("useVanillaFrustum", true);
                this.occlusionCulling = b.comment("Terrain occlusion culling.").define("occlusionCulling", false);
                // Default 3 with range 1..20: at the 60 FPS default target a plan runs every third
                // frame, about 20 plans per second, and a value of 1 plans every frame.
                this.planIntervalFrames = b.comment("Plan every N frames.").defineInRange("planIntervalFrames", 3, 1, 20, Integer.class);
                // Range 4..64 with default 32; planPadding below allows 0 through 4 with default
                // 1.
                this.maxPlanRadius = b.comment("Maximum plan radius.").defineInRange("maxPlanRadius", 32, 4, 64, Integer.class);
                this.planPadding = b.comment("Plan padding.").defineInRange("planPadding", 1, 0, 4, Integer.class);
                this.swapMatrices = b.comment("Swap matrix order.").define("swapMatrices", false);
                this.dynamicRenderDistance = b.comment("Dynamic render distance.").define("dynamicRenderDistance", false);
                // Range 2..32 with default 4; the spec checks each value only against its own
                // bounds and does not compare it with any other option.
                this.minRenderDistance = b.comment("Minimum render distance.").defineInRange("minRenderDistance", 4, 2, 32, Integer.class);
                // Range 20..240 with default 60; at 60 the frame budget is 1000 / 60 ≈ 16.7 ms,
                // and at 240 it is about 4.2 ms.
                this.targetFps = b.comment("Target FPS.").defineInRange("targetFps", 60, 20, 240, Integer.class);
                this.skipWeather = b.comment("Skip weather render.").define("skipWeather", false);
                this.skipClouds = b.comment("Skip cloud render.").define("skipClouds", false);
                this.adaptiveShadows = b.comment("Adaptive entity shadows.").define("adaptiveShadows", true);
                this.fastSectionUpload = b.comment("Fast section upload.").define("fastSectionUpload", true);
                // Range 0..256 with default 48, so 0 is an accepted value.
                this.transparencySortDistance = b.comment("Transparency sort distance.").defineInRange("transparencySortDistance", 48, 0, 256, Integer.class);
                // Range 0..4096 with default 128; 0 passes the range check.
                this.maxUploadsPerFrame = b.comment("Uploads per frame.").defineInRange("maxUploadsPerFrame", 128, 0, 4096, Integer.class);
            }
        }

        /**
         * Most distance limits here are integers with their own bounds, and several use 0 with a
         * meaning given in their labels, such as disabling a feature or keeping vanilla behaviour.
         */
        public static final class Entities {
            public final ModConfigSpec.ConfigValue<Boolean> cullFar;
            public final ModConfigSpec.ConfigValue<Integer> renderDistance;
            public final ModConfigSpec.ConfigValue<Boolean> adaptiveDistance;
            public final ModConfigSpec.ConfigValue<Integer> nameTagDistance;
            public final ModConfigSpec.ConfigValue<Boolean> occlusion;
            public final ModConfigSpec.ConfigValue<Integer> occlusionIntervalMs;
            public final ModConfigSpec.ConfigValue<Integer> occlusionRaycastsPerFrame;
            public final ModConfigSpec.ConfigValue<Boolean> sectionCulling;
            public final ModConfigSpec.ConfigValue<Boolean> entityOcclusion;
            public final ModConfigSpec.ConfigValue<Integer> entityOcclusionIntervalMs;
            public final ModConfigSpec.ConfigValue<Integer> entityOcclusionMinDistance;
            public final ModConfigSpec.ConfigValue<Boolean> tickThrottle;
            public final ModConfigSpec.ConfigValue<Integer> tickThrottleDistance;
            public final ModConfigSpec.ConfigValue<Integer> maxTickThrottleInterval;
            public final ModConfigSpec.ConfigValue<Integer> maxPerFrame;
            public final ModConfigSpec.ConfigValue<Integer> viewConeDegrees;
            public final ModConfigSpec.ConfigValue<Integer> layerCullDistance;
            public final ModConfigSpec.ConfigValue<Integer> shadowCullDistance;
            public final ModConfigSpec.ConfigValue<Boolean> blazeBatchRenderer;
            public final ModConfigSpec.ConfigValue<Integer> blazeBatchDistance;
            public final ModConfigSpec.ConfigValue<Boolean> blazeGpuInstancing;
            public final ModConfigSpec.ConfigValue<Boolean> impostorLod;
            public final ModConfigSpec.ConfigValue<Integer> impostorDistance;
            public final ModConfigSpec.ConfigValue<Boolean> impostorBypassBudget;
            public final ModConfigSpec.ConfigValue<Boolean> tickThrottleOffscreenOnly;
            public final ModConfigSpec.ConfigValue<Boolean> aggressiveFarmClientTicks;
            public final ModConfigSpec.ConfigValue<Boolean> farmServerAiThrottle;
            public final ModConfigSpec.ConfigValue<Integer> farmServerAiDistance;
            public final ModConfigSpec.ConfigValue<Integer> farmServerAiMaxInterval;
            public final ModConfigSpec.ConfigValue<Boolean> blazeImpostorLod;
            public final ModConfigSpec.ConfigValue<Integer> blazeImpostorDistance;
            public final ModConfigSpec.ConfigValue<Boolean> lightCache;
            public final ModConfigSpec.ConfigValue<Boolean> leavesAreSolid;
            public final ModConfigSpec.ConfigValue<Integer> displayEntityDistance;
            public final ModConfigSpec.ConfigValue<Integer> textDisplayDistance;
            public final ModConfigSpec.ConfigValue<Integer> itemFrameDistance;
            public final ModConfigSpec.ConfigValue<Boolean> playerNpcImpostorLod;
            public final ModConfigSpec.ConfigValue<Integer> playerNpcImpostorDistance;

            public Entities(ModConfigSpec.Builder b) {
                this.cullFar = b.comment("Cull entities by distance.").define("cullFar", true);
                // Range 16..512 with default 128; the lower bound keeps this distance from being
                // set below 16.
                this.renderDistance = b.comment("Entity render distance.").defineInRange("renderDistance", 128, 16, 512, Integer.class);
                this.adaptiveDistance = b.comment("Adaptive entity distance.").define("adaptiveDistance", true);
                this.nameTagDistance = b.comment("Name tag distance.").defineInRange("nameTagDistance", 16, 0, 256, Integer.class);
                this.occlusion = b.comment("Entity block occlusion.").define("occlusion", false);
                // Default 100 ms: at 60 FPS a cached occlusion result spans about six frames (100
                // / 16.7 ≈ 6), and the 16 ms minimum is roughly one frame at that rate.
                this.occlusionIntervalMs = b.comment("Entity occlusion cache time.").defineInRange("occlusionIntervalMs", 100, 16, 2000, Integer.class);
                // Range 1..64 with default 8; 0 is outside the range, so at least one ray per
                // frame is allowed.
                this.occlusionRaycastsPerFrame = b.comment("Entity occlusion rays per frame.").defineInRange("occlusionRaycastsPerFrame", 8, 1, 64, Integer.class);
                this.sectionCulling = b.comment("Entity section culling.").define("sectionCulling", false);
                this.entityOcclusion = b.comment("Entity-to-entity occlusion.").define("entityOcclusion", false);
                this.entityOcclusionIntervalMs = b.comment("Entity occlusion interval.").defineInRange("entityOcclusionIntervalMs", 150, 16, 2000, Integer.class);
                // Range 0..128 with default 8; the timing option above has its own separate
                // 16..2000 ms range with default 150.
                this.entityOcclusionMinDistance = b.comment("Minimum entity occlusion distance.").defineInRange("entityOcclusionMinDistance", 8, 0, 128, Integer.class);
                this.tickThrottle = b.comment("Entity tick throttling.").define("tickThrottle", true);
                this.tickThrottleDistance = b.comment("Entity tick throttle distance.").defineInRange("tickThrottleDistance", 48, 16, 256, Integer.class);
                // Range 2..20 with default 4; a value of 1 is outside the range.
                this.maxTickThrottleInterval = b.comment("Maximum entity tick interval.").defineInRange("maxTickThrottleInterval", 4, 2, 20, Integer.class);
                // The default 512 is also the range maximum, so users can only lower this limit,
                // down to 0.
                this.maxPerFrame = b.comment("Entity render limit per frame.").defineInRange("maxPerFrame", 512, 0, 512, Integer.class);
                // Range 0..180 with default 0.
                this.viewConeDegrees = b.comment("Entity view cone.").defineInRange("viewConeDegrees", 0, 0, 180, Integer.class);
                this.layerCullDistance = b.comment("Entity layer cull distance.").defineInRange("layerCullDistance", 32, 0, 256, Integer.class);
                // Range 0..256 with default 24; per its label, 0 turns the shadow LOD off rather
                // than hiding shadows at every distance.
                this.shadowCullDistance = b.comment("Entity shadow render distance, 0 disables Zalveno shadow LOD.").defineInRange("shadowCullDistance", 24, 0, 256, Integer.class);
                this.blazeBatchRenderer = b.comment("Experimental far-blaze batch renderer.").define("blazeBatchRenderer", false);
                this.blazeBatchDistance = b.comment("Use the blaze batch renderer beyond this distance.").defineInRange("blazeBatchDistance", 20, 4, 128, Integer.class);
                // The label says this requires blazeBatchRenderer, but the spec stores the two as
                // independent booleans, both false by default, and does not enforce the
                // dependency.
                this.blazeGpuInstancing = b.comment("Use true GPU instancing for far blaze geometry. Requires the blaze batch renderer.").define("blazeGpuInstancing", false);
                this.impostorLod = b.comment("Experimental generic textured billboard LOD for far living entities, including modded mobs.").define("impostorLod", false);
                this.impostorDistance = b.comment("Replace living entity models with far textured proxies beyond this distance.").defineInRange("impostorDistance", 24, 4, 256, Integer.class);
                // Default false; per its label, turning it on keeps far impostor entities visible
                // even once the maxPerFrame limit is reached.
                this.impostorBypassBudget = b.comment("Let far impostor entities remain visible outside maxPerFrame instead of disappearing.").define("impostorBypassBudget", false);
                this.tickThrottleOffscreenOnly = b.comment("Only throttle client entity ticks when an entity is behind the player.").define("tickThrottleOffscreenOnly", true);
                this.aggressiveFarmClientTicks = b.comment("Aggressively throttle distant client entity ticks in dense farms. May make far animations less smooth.").define("aggressiveFarmClientTicks", false);
                this.farmServerAiThrottle = b.comment("Integrated-server-only AI LOD for distant farm mobs. Changes AI update frequency.").define("farmServerAiThrottle", false);
                this.farmServerAiDistance = b.comment("Distance before integrated server farm AI begins throttling.").defineInRange("farmServerAiDistance", 16, 4, 128, Integer.class);
                // Range 2..20 with default 4; the distance above starts at 16 within 4..128.
                this.farmServerAiMaxInterval = b.comment("Maximum integrated server AI interval for farm mobs.").defineInRange("farmServerAiMaxInterval", 4, 2, 20, Integer.class);
                this.blazeImpostorLod = b.comment("Simplify very distant blaze batch proxies.").define("blazeImpostorLod", false);
                // Range 8..128 with default 40; with defaults this is farther than
                // blazeBatchDistance at 20, so proxy simplification starts 20 blocks past where
                // batching begins.
                this.blazeImpostorDistance = b.comment("Simplify blaze proxy geometry beyond this distance.").defineInRange("blazeImpostorDistance", 40, 8, 128, Integer.class);
                this.lightCache = b.comment("Cache packed entity lighting by type and block cell for the current game tick.").define("lightCache", true);
                this.leavesAreSolid = b.comment("Treat leaves as occluders.").define("leavesAreSolid", false);
                // Default 0, which per its label keeps vanilla behaviour; the text display and
                // item frame distances below share the same 0..512 range and 0 default.
                this.displayEntityDistance = b.comment("Display entity render distance, 0 preserves vanilla.").defineInRange("displayEntityDistance", 0, 0, 512, Integer.class);
                this.textDisplayDistance = b.comment("TextDisplay render distance, 0 preserves vanilla.").defineInRange("textDisplayDistance", 0, 0, 512, Integer.class);
                this.itemFrameDistance = b.comment("Item frame render distance, 0 preserves vanilla.").defineInRange("itemFrameDistance", 0, 0, 512, Integer.class);
                this.playerNpcImpostorLod = b.comment("Allow generic far proxy LOD for remote Player NPCs. Never affects the local player.").define("playerNpcImpostorLod", false);
                // Range 8..256 with default 48; per its label, this applies only to remote Player
                // NPCs when playerNpcImpostorLod is on.
                this.playerNpcImpostorDistance = b.comment("Remote Player NPC proxy distance.").defineInRange("playerNpcImpostorDistance", 48, 8, 256, Integer.class);
            }
        }

        /**
         * Several limits here use 0 to switch the feature off, so their default 0 leaves the
         * feature disabled.
         */
        public static final class Particles {
            public final ModConfigSpec.ConfigValue<Boolean> cullFar;
            public final ModConfigSpec.ConfigValue<Integer> distance;
            public final ModConfigSpec.ConfigValue<Integer> maxPerTick;
            public final ModConfigSpec.ConfigValue<Boolean> adaptive;
            public final ModConfigSpec.ConfigValue<Boolean> occlusion;
            public final ModConfigSpec.ConfigValue<Integer> occlusionRadius;
            public final ModConfigSpec.ConfigValue<Integer> maxAlive;
            public final ModConfigSpec.ConfigValue<Boolean> fastRenderer;
            public final ModConfigSpec.ConfigValue<Boolean> gpuRenderer;
            public final ModConfigSpec.ConfigValue<Boolean> gpuWorkerPreparation;
            public final ModConfigSpec.ConfigValue<Boolean> offscreenPhysics;
            public final ModConfigSpec.ConfigValue<Boolean> offscreenTickThrottle;
            public final ModConfigSpec.ConfigValue<Boolean> cheapCampfireSmokePhysics;
            public final ModConfigSpec.ConfigValue<Integer> campfireSmokePhysicsDistance;
            public final ModConfigSpec.ConfigValue<Integer> collisionBudgetPerTick;
            public final ModConfigSpec.ConfigValue<Integer> collisionLodDistance;
            public final ModConfigSpec.ConfigValue<Boolean> customCollision;
            public final ModConfigSpec.ConfigValue<Boolean> blazeSmokeLod;
            public final ModConfigSpec.ConfigValue<Integer> blazeSmokeDistance;
            public final ModConfigSpec.ConfigValue<Integer> blazeSmokeInterval;
            public final ModConfigSpec.ConfigValue<Boolean> blazeSmokeBehindCameraCull;

            public Particles(ModConfigSpec.Builder b) {
                this.cullFar = b.comment("Cull particles beyond distance.").define("cullFar", false);
                this.distance = b.comment("Particle cull distance.").defineInRange("distance", 64, 8, 256, Integer.class);
                // Default 0 disables the admission limit; the range goes up to 8192.
                this.maxPerTick = b.comment("Particle admission limit per tick, 0 disables it.").defineInRange("maxPerTick", 0, 0, 8192, Integer.class);
                // Its label ties it to the enabled per-tick limit, so per that label it only
                // changes behaviour when maxPerTick is above 0.
                this.adaptive = b.comment("Adapt the enabled per-tick limit to frame time.").define("adaptive", false);
                this.occlusion = b.comment("Cull particles behind blocks.").define("occlusion", false);
                this.occlusionRadius = b.comment("Particle occlusion radius.").defineInRange("occlusionRadius", 16, 0, 128, Integer.class);
                this.maxAlive = b.comment("Maximum live particles, 0 disables it.").defineInRange("maxAlive", 0, 0, 8192, Integer.class);
                this.fastRenderer = b.comment("Use Zalveno particle render path. Disable for renderer-mod compatibility.").define("fastRenderer", true);
                this.gpuRenderer = b.comment("Experimental GPU-instanced renderer for vanilla translucent particles.").define("gpuRenderer", false);
                // Default false; per its label, enabling it prepares buffers on a worker thread
                // with one frame of latency.
                this.gpuWorkerPreparation = b.comment("Prepare GPU particle instance buffers on a worker thread with one-frame latency.").define("gpuWorkerPreparation", false);
                this.offscreenPhysics = b.comment("Skip expensive world collision for particles safely behind the camera.").define("offscreenPhysics", true);
                this.offscreenTickThrottle = b.comment("Tick far particles behind the camera every second client tick.").define("offscreenTickThrottle", false);
                this.cheapCampfireSmokePhysics = b.comment("Skip campfire smoke collision outside a four-block safety radius.").define("cheapCampfireSmokePhysics", false);
                // The label above names a four-block radius, which matches this option's default
                // of 4; the accepted range is 0..64.
                this.campfireSmokePhysicsDistance = b.comment("Campfire smoke collision safety radius.").defineInRange("campfireSmokePhysicsDistance", 4, 0, 64, Integer.class);
                // Default 0 disables the budget; the nonzero range reaches 8192 checks per tick.
                this.collisionBudgetPerTick = b.comment("Far particle world collision checks per tick, 0 disables the budget.").defineInRange("collisionBudgetPerTick", 0, 0, 8192, Integer.class);
                // Range 0..64 with default 12; per its label, particles inside this radius are
                // never limited by the collision budget.
                this.collisionLodDistance = b.comment("Never limit particle collision inside this radius.").defineInRange("collisionLodDistance", 12, 0, 64, Integer.class);
                this.customCollision = b.comment("Use Zalveno direct air/full-block particle collision before vanilla fallback.").define("customCollision", true);
                this.blazeSmokeLod = b.comment("Thin only far blaze smoke at the source, preserving close visual density.").define("blazeSmokeLod", false);
                this.blazeSmokeDistance = b.comment("Distance before blaze smoke source LOD begins.").defineInRange("blazeSmokeDistance", 24, 8, 128, Integer.class);
                // Default 2 means one far smoke event every second tick, 10 per second at the
                // standard 20 ticks per second; 1 emits every tick.
                this.blazeSmokeInterval = b.comment("Emit one far blaze smoke event each N ticks.").defineInRange("blazeSmokeInterval", 2, 1, 8, Integer.class);
                this.blazeSmokeBehindCameraCull = b.comment("Do not create blaze smoke sources safely behind the camera.").define("blazeSmokeBehindCameraCull", true);
            }
        }

        /**
         * Per-frame, queue and distance limits for section rebuilds and block entities, each
         * bounded by its own range.
         */
        public static final class ChunkBuild {
            public final ModConfigSpec.ConfigValue<Boolean> throttle;
            public final ModConfigSpec.ConfigValue<Integer> maxPerFrame;
            public final ModConfigSpec.ConfigValue<Integer> maxQueue;
            public final ModConfigSpec.ConfigValue<Boolean> prioritizeVisibleSections;
            public final ModConfigSpec.ConfigValue<Boolean> skipCompileOnSlowFrame;
            public final ModConfigSpec.ConfigValue<Integer> chestOcclusionMinDistance;
            public final ModConfigSpec.ConfigValue<Boolean> filterInvisibleSections;
            public final ModConfigSpec.ConfigValue<Integer> maxCompilesPerFrame;
            public final ModConfigSpec.ConfigValue<Integer> safeRadius;
            public final ModConfigSpec.ConfigValue<Integer> blockEntityTickInterval;
            public final ModConfigSpec.ConfigValue<Boolean> chestSimplify;
            public final ModConfigSpec.ConfigValue<Integer> chestSimplifyDistance;
            public final ModConfigSpec.ConfigValue<Integer> blockEntityCullDistance;
            public final ModConfigSpec.ConfigValue<Boolean> blockEntityOcclusion;

            public ChunkBuild(ModConfigSpec.Builder b) {
                this.throttle = b.comment("Chunk rebuild throttling.").define("throttle", false);
                // Range 1..64 with default 6, so at least one rebuild per frame is permitted; the
                // queue limit below ranges 16..8192 with default 512.
                this.maxPerFrame = b.comment("Chunk rebuilds per frame.").defineInRange("maxPerFrame", 6, 1, 64, Integer.class);
                this.maxQueue = b.comment("Chunk rebuild queue limit.").defineInRange("maxQueue", 512, 16, 8192, Integer.class);
                this.prioritizeVisibleSections = b.comment("Prioritize visible sections.").define("prioritizeVisibleSections", true);
                this.skipCompileOnSlowFrame = b.comment("Skip compile on slow frames.").define("skipCompileOnSlowFrame", false);
                this.chestOcclusionMinDistance = b.comment("Chest occlusion minimum distance.").defineInRange("chestOcclusionMinDistance", 8, 0, 64, Integer.class);
                this.filterInvisibleSections = b.comment("Filter invisible sections.").define("filterInvisibleSections", true);
                // Separate from maxPerFrame above: range 0..512 with default 48, and 0 is accepted
                // here while maxPerFrame starts at 1.
                this.maxCompilesPerFrame = b.comment("Compiles per frame.").defineInRange("maxCompilesPerFrame", 48, 0, 512, Integer.class);
                this.safeRadius = b.comment("Safe section radius.").defineInRange("safeRadius", 6, 0, 16, Integer.class);
                // Range 1..20 with default 4; at 20 ticks per second, an interval of 4 gives 5
                // ticks per second.
                this.blockEntityTickInterval = b.comment("Block entity tick interval.").defineInRange("blockEntityTickInterval", 4, 1, 20, Integer.class);
                this.chestSimplify = b.comment("Simplify chest rendering.").define("chestSimplify", false);
                this.chestSimplifyDistance = b.comment("Chest simplify distance.").defineInRange("chestSimplifyDistance", 6, 0, 256, Integer.class);
                // Range 0..256 with default 48, larger than the chest simplification default of 6.
                this.blockEntityCullDistance = b.comment("Block entity cull distance.").defineInRange("blockEntityCullDistance", 48, 0, 256, Integer.class);
                this.blockEntityOcclusion = b.comment("Block entity occlusion.").define("blockEntityOcclusion", true);
            }
        }

        /**
         * Three options, with batching off by default.
         */
        public static final class Light {
            public final ModConfigSpec.ConfigValue<Boolean> batchUpdates;
            public final ModConfigSpec.ConfigValue<Integer> budgetPerTick;
            public final ModConfigSpec.ConfigValue<Integer> immediateRadius;

            public Light(ModConfigSpec.Builder b) {
                this.batchUpdates = b.comment("Batch light updates.").define("batchUpdates", false);
                // Range 0..16384 with default 256.
                this.budgetPerTick = b.comment("Light updates per tick.").defineInRange("budgetPerTick", 256, 0, 16384, Integer.class);
                // Range 0..128 with default 24.
                this.immediateRadius = b.comment("Immediate light update radius.").defineInRange("immediateRadius", 24, 0, 128, Integer.class);
            }
        }

        /**
         * Display settings; only scale is a Double, the rest are booleans or a bounded integer.
         */
        public static final class Hud {
            public final ModConfigSpec.ConfigValue<Boolean> enabled;
            public final ModConfigSpec.ConfigValue<Integer> corner;
            public final ModConfigSpec.ConfigValue<Double> scale;
            public final ModConfigSpec.ConfigValue<Boolean> showGraph;
            public final ModConfigSpec.ConfigValue<Boolean> showSections;
            public final ModConfigSpec.ConfigValue<Boolean> showMemory;
            public final ModConfigSpec.ConfigValue<Boolean> detailed;

            public Hud(ModConfigSpec.Builder b) {
                this.enabled = b.comment("Show HUD.").define("enabled", false);
                // Accepts the four integers 0..3; which screen corner each number selects is
                // decided by the code that reads it.
                this.corner = b.comment("HUD corner.").defineInRange("corner", 0, 0, 3, Integer.class);
                // Double range 0.5..2.0 with default 1.0, so the HUD can be at most halved or
                // doubled.
                this.scale = b.comment("HUD scale.").defineInRange("scale", 1.0, 0.5, 2.0, Double.class);
                this.showGraph = b.comment("Show frame graph.").define("showGraph", true);
                this.showSections = b.comment("Show section stats.").define("showSections", true);
                this.showMemory = b.comment("Show memory stats.").define("showMemory", true);
                this.detailed = b.comment("Detailed HUD.").define("detailed", false);
            }
        }

        /**
         * Run length, report saving and camera orbit speed for the benchmark.
         */
        public static final class Benchmark {
            public final ModConfigSpec.ConfigValue<Integer> defaultSeconds;
            public final ModConfigSpec.ConfigValue<Boolean> autoSave;
            public final ModConfigSpec.ConfigValue<Double> orbitSpeed;

            public Benchmark(ModConfigSpec.Builder b) {
                // Range 5..600 seconds, so a run lasts at most ten minutes; default 20.
                this.defaultSeconds = b.comment("Benchmark seconds.").defineInRange("defaultSeconds", 20, 5, 600, Integer.class);
                this.autoSave = b.comment("Save benchmark reports.").define("autoSave", true);
                // Double range 1.0..30.0 with default 6.0.
                this.orbitSpeed = b.comment("Benchmark orbit speed.").defineInRange("orbitSpeed", 6.0, 1.0, 30.0, Double.class);
            }
        }

        /**
         * The watchdog is on by default, while the GC request stays off unless enabled.
         */
        public static final class Memory {
            public final ModConfigSpec.ConfigValue<Boolean> watchdog;
            public final ModConfigSpec.ConfigValue<Integer> thresholdMb;
            public final ModConfigSpec.ConfigValue<Boolean> autoGc;

            public Memory(ModConfigSpec.Builder b) {
                this.watchdog = b.comment("Memory watchdog.").define("watchdog", true);
                // Default 6000 MiB, about 5.9 GiB; the range is 512..32768 MiB, that is 0.5 to 32
                // GiB.
                this.thresholdMb = b.comment("Memory threshold in MiB.").defineInRange("thresholdMb", 6000, 512, 32768, Integer.class);
                // The comment says it requests garbage collection rather than forcing it, and the JVM
                // may ignore a GC request.
                this.autoGc = b.comment("Request GC above threshold.").define("autoGc", false);
            }
        }

        /**
         * Logging is off by default, while phase timing collection is on.
         */
        public static final class Diagnostics {
            public final ModConfigSpec.ConfigValue<Boolean> logging;
            public final ModConfigSpec.ConfigValue<Integer> intervalSeconds;
            public final ModConfigSpec.ConfigValue<Integer> spikeMs;
            public final ModConfigSpec.ConfigValue<Boolean> phaseTimings;

            public Diagnostics(ModConfigSpec.Builder b) {
                this.logging = b.comment("Write periodic performance profiles to latest.log.").define("logging", false);
                // Range 1..60 with default 5, so with logging on a profile line is due every five
                // seconds.
                this.intervalSeconds = b.comment("Seconds between periodic profile lines.").defineInRange("intervalSeconds", 5, 1, 60, Integer.class);
                // Default 40 ms marks frames slower than 1000 / 40 = 25 FPS; the range 10..1000
                // covers frame rates from 100 FPS down to 1 FPS.
                this.spikeMs = b.comment("Long frame warning threshold in milliseconds.").defineInRange("spikeMs", 40, 10, 1000, Integer.class);
                // Default true; per its label, these timings feed the HUD, reports and
                // diagnostics.
                this.phaseTimings = b.comment("Collect detailed LevelRenderer CPU phase timings for HUD, reports and diagnostics.").define("phaseTimings", true);
            }
        }
    }
}
