/*
 * Decides each frame whether an entity is drawn and whether a new particle may be created, and
 * keeps the counters the overlay reads. Callers first give it context: setLevel, setViewDirection,
 * and setFrameContext once per frame. setFrameContext also resets the raycast quotas and trims the
 * caches. beginFrame zeroes the entity counts, and beginParticleTick zeroes the per-tick particle
 * counts. Entity checks run in a fixed order (provider budget, view cone, distance, section
 * visibility, provider occlusion, block raycast) and stop at the first rejection. Block raycasts
 * are limited per frame and cached with a timestamp, per entity id for entities and per block for
 * particles.
 */
package dev.zalveno.zalveno.optim;

import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.TerrainPipeline;

import it.unimi.dsi.fastutil.ints.Int2BooleanMap;
import it.unimi.dsi.fastutil.ints.Int2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2BooleanMap;
import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Entity and particle culling:
 *
 *  - Entities: view-cone check, distance cull, section visibility, optional
 *    block-occlusion raycast and an optional pluggable entity-occlusion provider.
 *    The local player in third person and entities with culling disabled always render.
 *  - Particles: distance cull, an adaptive per-tick budget, an alive cap and an
 *    optional block-occlusion check.
 *
 * Per-tick particle counts reset in beginParticleTick; occlusion results use a bounded
 * time cache. Both expose stats for the overlay.
 */
public final class EntityBudget {

    /**
     * Optional hook used by computeShouldRender. isRenderAllowed acts as a veto only when
     * maxPerFrame is positive, and isOccludedByEntity only when entity occlusion is enabled in the
     * config.
     */
    public interface EntityOcclusionProvider {
        boolean isOccludedByEntity(int entityId);
        boolean isRenderAllowed(int entityId);
        int allowedCount();
    }

    /**
     * Static, so one provider is shared by every EntityBudget instance. Null turns off both
     * provider checks and makes allowedEntities return -1.
     */
    private static EntityOcclusionProvider entityOcclusion;

    public static void setEntityOcclusionProvider(EntityOcclusionProvider p) {
        entityOcclusion = p;
    }

    private final ZalveNoEngineHolder engine;
    /**
     * Frame time in milliseconds. It scales the adaptive entity distance and the particle cap, and
     * it gates particle raycasts. 16.7 is used until setFrameContext supplies a value in (0, 500).
     */
    private double frameMs = 16.7;
    private Level level;
    private int particlesThisTick;
    private int aliveParticles;
    private int removedParticles;
    private int renderedEntities, culledEntities;
    private int spawnedParticles, culledParticles;
    /**
     * Unit forward vector for the view cone test. It starts pointing straight up (0, 1, 0) until
     * setViewDirection is called.
     */
    private double fwdX, fwdY = 1, fwdZ;

    public interface ZalveNoEngineHolder {
        TerrainPipeline terrain();
    }

    /**
     * Occlusion result and its timestamp, keyed by entity id. Both maps are always put to and
     * cleared together, so every cached result has a time.
     */
    private final Int2BooleanMap occlusionCache =
        new Int2BooleanOpenHashMap();
    private final Int2LongMap occlusionTime =
        new Int2LongOpenHashMap();
    private int raycastsThisFrame;

    /**
     * Particle occlusion result and timestamp, keyed by the packed position of the block the
     * particle is in.
     */
    private final Long2BooleanMap particleCache =
        new Long2BooleanOpenHashMap();
    private final Long2LongMap particleTime =
        new Long2LongOpenHashMap();
    private int particleRaycasts;

    public EntityBudget(ZalveNoEngineHolder engine) {
        this.engine = engine;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void setViewDirection(double x, double y, double z) {
        double len = Math.sqrt(x * x + y * y + z * z);
        // Vectors shorter than 1e-4 are ignored, which keeps the previous direction instead of
        // dividing by nearly zero. Longer ones are normalized, e.g. (0, 0, 2) becomes (0, 0, 1).
        if (len < 1.0E-4) return;
        fwdX = x / len;
        fwdY = y / len;
        fwdZ = z / len;
    }

    public void setFrameContext(double msPerFrame) {
        // Values outside (0, 500), including 0, negatives and NaN, fall back to 16.7, so 4.0 /
        // frameMs stays finite. Both raycast quotas count per frame, which is why they reset here.
        this.frameMs = msPerFrame > 0 && msPerFrame < 500 ? msPerFrame : 16.7;
        raycastsThisFrame = 0;
        particleRaycasts = 0;
        maybeCleanup();
    }

    public void beginTick() {}

    public void beginParticleTick() {
        particlesThisTick = 0;
        removedParticles = 0;
        spawnedParticles = 0;
        culledParticles = 0;
    }

    public void onParticleQueued() {
        // Counts toward both the per-tick cap and the alive cap that allowsParticle checks.
        particlesThisTick++;
        aliveParticles++;
        spawnedParticles++;
    }

    public void onParticleRemoved() {
        // Floors at zero, so extra removals cannot drive the count negative.
        if (aliveParticles > 0) aliveParticles--;
    }

    public void onParticleEngineCleared() {
        aliveParticles = 0;
        particlesThisTick = 0;
        // Cached particle occlusion is dropped along with the counts.
        particleCache.clear();
        particleTime.clear();
    }

    public void setAliveParticles(int count) {
        aliveParticles = Math.max(0, count);
    }

    public void onParticleTick() {
        aliveParticles++;
    }

    public int aliveParticles() {
        return aliveParticles;
    }

    public void addRemovedParticles(int count) {
        removedParticles += Math.max(0, count);
    }

    public int removedParticles() {
        return removedParticles;
    }

    public void beginFrame() {
        renderedEntities = 0;
        culledEntities = 0;
    }

    /**
     * Unlike beginParticleTick, this also zeroes the alive count and empties all four caches. The
     * entity render counts are left to beginFrame.
     */
    public void reset() {
        beginTick();
        beginParticleTick();
        aliveParticles = 0;
        occlusionCache.clear();
        occlusionTime.clear();
        particleCache.clear();
        particleTime.clear();
        raycastsThisFrame = 0;
        particleRaycasts = 0;
    }

    // ======================================================================
    // Entities
    // ======================================================================

    public boolean shouldRenderEntity(Entity e, double camX, double camY, double camZ) {
        Minecraft mc = Minecraft.getInstance();
        // The local player seen from a non-first-person camera always renders and is counted as
        // rendered, before any config is read.
        if (e == mc.player && !mc.options.getCameraType().isFirstPerson()) {
            renderedEntities++;
            return true;
        }

        ModConfig.Client.Entities cfg = ModConfig.CLIENT.entities;
        // With far culling off, or the entity flagged noCulling, every later check is skipped.
        if (!cfg.cullFar.get() || e.noCulling) {
            renderedEntities++;
            return true;
        }

        // A non-player living entity inside the impostor band is recorded as a candidate. It skips
        // the remaining checks only when impostorBypassBudget is set; otherwise it falls through
        // to the normal checks.
        if (cfg.impostorLod.get() && e instanceof LivingEntity && !(e instanceof Player)) {
            if (shouldUseImpostor(e, camX, camY, camZ, cfg)) {
                EntityPerformance.recordImpostorCandidate();
                if (cfg.impostorBypassBudget.get()) {
                    renderedEntities++;
                    return true;
                }
            }
        }

        // Only this path counts through countEntityDecision, because each early return above
        // counts itself.
        boolean result = computeShouldRender(e, camX, camY, camZ, cfg);
        countEntityDecision(result);
        return result;
    }

    private void countEntityDecision(boolean rendered) {
        if (rendered) {
            renderedEntities++;
        } else {
            culledEntities++;
        }
    }

    private boolean computeShouldRender(Entity e, double camX, double camY, double camZ,
                                        ModConfig.Client.Entities cfg) {
        // The provider's budget applies only when maxPerFrame is positive.
        if (cfg.maxPerFrame.get() > 0 && entityOcclusion != null
                && !entityOcclusion.isRenderAllowed(e.getId())) {
            return false;
        }

        double cone = cfg.viewConeDegrees.get();
        // The cone is a full angle, so the test compares against the cosine of half of it. At 90
        // degrees an entity passes when dot is at least cos 45 ≈ 0.707. A value of 0 or of 180 and
        // above turns the test off. The target point is half the bounding box height above the
        // entity's feet.
        if (cone > 0 && cone < 180) {
            double dx = e.getX() - camX, dy = (e.getY() + e.getBbHeight() * 0.5) - camY, dz = e.getZ() - camZ;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Entities within 0.001 of the camera skip the cone test, which avoids dividing by a
            // near-zero length.
            if (len > 0.001) {
                double dot = (dx * fwdX + dy * fwdY + dz * fwdZ) / len;
                if (dot < Math.cos(Math.toRadians(cone * 0.5))) return false;
            }
        }

        double distance = cfg.renderDistance.get();
        if (cfg.adaptiveDistance.get()) {
            // Scales the distance by 4 / frameMs clamped to [0.5, 1.0], then floors it at 48. For
            // example, 128 at 16.7 ms gives 0.24, clamped to 0.5, so 64. A configured value below
            // 48 is raised to 48.
            distance *= clamp(4.0 / frameMs, 0.5, 1.0);
            distance = Math.max(48.0, distance);
        }
        if (e.distanceToSqr(camX, camY, camZ) > distance * distance) return false;

        // The section test runs only beyond 32 blocks (1024 = 32²). Block coordinates shifted
        // right by 4 give section coordinates.
        if (cfg.sectionCulling.get() && e.distanceToSqr(camX, camY, camZ) > 1024.0) {
            boolean visible = engine.terrain().isLikelyVisible(e.getBlockX() >> 4, e.getBlockY() >> 4, e.getBlockZ() >> 4);
            if (!visible) return false;
        }

        if (cfg.entityOcclusion.get() && entityOcclusion != null) {
            if (entityOcclusion.isOccludedByEntity(e.getId())) return false;
        }

        // The block raycast runs last and only beyond 12 blocks (144 = 12²), so nearby entities
        // are never raycast.
        if (cfg.occlusion.get() && e.distanceToSqr(camX, camY, camZ) > 144.0 && isOccluded(e, camX, camY, camZ)) return false;

        return true;
    }

    private boolean shouldUseImpostor(Entity e, double camX, double camY, double camZ,
                                      ModConfig.Client.Entities cfg) {
        // Uses the same effective distance as computeShouldRender, so the impostor band ends where
        // distance culling begins. If impostorDistance is larger than that distance, the band is
        // empty.
        double distance = cfg.renderDistance.get();
        if (cfg.adaptiveDistance.get()) {
            distance *= clamp(4.0 / frameMs, 0.5, 1.0);
            distance = Math.max(48.0, distance);
        }
        double dSq = e.distanceToSqr(camX, camY, camZ);
        double start = cfg.impostorDistance.get();
        return dSq >= start * start && dSq <= distance * distance;
    }

    private boolean isOccluded(Entity entity, double camX, double camY, double camZ) {
        int id = entity.getId();
        long now = System.currentTimeMillis();
        // A cached result is reused while it is younger than occlusionIntervalMs. Otherwise a new
        // raycast is made if this frame's quota allows it.
        if (occlusionTime.containsKey(id) && now - occlusionTime.get(id) < ModConfig.CLIENT.entities.occlusionIntervalMs.get()) {
            return occlusionCache.get(id);
        }
        // Once over the quota the entity counts as visible and nothing is cached, so it is tried
        // again on a later frame.
        if (raycastsThisFrame >= ModConfig.CLIENT.entities.occlusionRaycastsPerFrame.get()) return false;

        raycastsThisFrame++;
        boolean result;
        try {
            Level entityLevel = entity.level();
            double tx = entity.getX(), ty = entity.getY() + entity.getBbHeight() * 0.5, tz = entity.getZ();
            // The entity is occluded only when both rays are blocked: the one to the middle of its
            // body and the one to its eye height.
            result = BlockVision.isBlocked(entityLevel, camX, camY, camZ, tx, ty, tz)
                    && BlockVision.isBlocked(entityLevel, camX, camY, camZ, tx, entity.getEyeY(), tz);
        } catch (Throwable t) {
            // Any failure counts as visible, and that result is cached like any other.
            result = false;
        }
        occlusionTime.put(id, now);
        occlusionCache.put(id, result);
        return result;
    }

    // ======================================================================
    // Particles
    // ======================================================================

    /**
     * @return true if the particle passes the distance, budget, alive-cap and
     *         occlusion checks; rejections are counted.
     */
    public boolean shouldCreateParticle(double x, double y, double z, double camX, double camY, double camZ) {
        return allowsParticle(x, y, z, camX, camY, camZ, true);
    }

    /** Evaluates a particle before it is queued; rejections are counted. */
    public boolean shouldQueueParticle(double x, double y, double z, double camX, double camY, double camZ) {
        return allowsParticle(x, y, z, camX, camY, camZ, true);
    }

    private boolean allowsParticle(double x, double y, double z,
                                   double camX, double camY, double camZ,
                                   boolean countRejection) {
        ModConfig.Client.Particles cfg = ModConfig.CLIENT.particles;
        final int configuredTickCap = cfg.maxPerTick.get();
        final int maxAlive = cfg.maxAlive.get();
        // With every particle check disabled, the method returns before any distance is computed
        // and nothing is counted.
        if (!cfg.cullFar.get() && configuredTickCap <= 0 && maxAlive <= 0 && !cfg.occlusion.get()) {
            return true;
        }

        double dx = x - camX, dy = y - camY, dz = z - camZ;
        double distanceSq = dx * dx + dy * dy + dz * dz;

        if (cfg.cullFar.get()) {
            double d = cfg.distance.get();
            if (distanceSq > d * d) return rejectParticle(countRejection);
        }

        if (configuredTickCap > 0) {
            int cap = configuredTickCap;
            if (cfg.adaptive.get()) {
                // Adaptive cap scales by 4 / frameMs between 0.2 and 1.0, but is never below 8;
                // for example 100 at 16.7 ms gives 23.
                cap = Math.max(8, (int) Math.floor(cap * clamp(4.0 / frameMs, 0.2, 1.0)));
            }
            // particlesThisTick is raised by onParticleQueued, not here. This only starts
            // rejecting once that many particles have been queued since beginParticleTick.
            if (particlesThisTick >= cap) return rejectParticle(countRejection);
        }

        // The alive count comes from onParticleQueued, onParticleRemoved and setAliveParticles, so
        // it is only as accurate as those calls.
        if (maxAlive > 0 && aliveParticles >= maxAlive) {
            return rejectParticle(countRejection);
        }

        // Occlusion is checked last because it may cost a raycast.
        if (cfg.occlusion.get() && isParticleOccluded(x, y, z, camX, camY, camZ, distanceSq)) {
            return rejectParticle(countRejection);
        }
        return true;
    }

    private boolean rejectParticle(boolean countRejection) {
        if (countRejection) culledParticles++;
        return false;
    }

    /** Called for particles that already exist; a distance cull only. */
    public boolean shouldDiscardParticle(double x, double y, double z, double camX, double camY, double camZ) {
        ModConfig.Client.Particles cfg = ModConfig.CLIENT.particles;
        // Only distance applies here. The tick budget, alive cap and occlusion are ignored, and
        // nothing is counted.
        if (!cfg.cullFar.get()) return false;
        double dx = x - camX, dy = y - camY, dz = z - camZ;
        double d = cfg.distance.get();
        return dx * dx + dy * dy + dz * dz > d * d;
    }

    private boolean isParticleOccluded(double x, double y, double z,
                                       double camX, double camY, double camZ, double distanceSq) {
        ModConfig.Client.Particles cfg = ModConfig.CLIENT.particles;
        double radius = cfg.occlusionRadius.get();
        // Skipped when the radius is 0 or less, when no level is set, or when the particle is
        // farther away than the radius.
        if (radius <= 0 || level == null || distanceSq > radius * radius) return false;
        // All particles inside one block share a result keyed by its packed BlockPos, and the ray
        // targets the block centre (for example, x = 3.7 gives block 3 and target 3.5).
        int qx = (int) Math.floor(x), qy = (int) Math.floor(y), qz = (int) Math.floor(z);
        long key = BlockPos.asLong(qx, qy, qz);
        long now = System.currentTimeMillis();
        // Cached particle results live for 150 ms.
        if (particleTime.containsKey(key) && now - particleTime.get(key) < 150L) return particleCache.get(key);
        // At most 8 new raycasts per frame, and none when the frame took over 12 ms. In those
        // cases an uncached particle counts as visible.
        if (particleRaycasts >= 8 || frameMs > 12.0) return false;

        particleRaycasts++;
        boolean result;
        try {
            result = BlockVision.isBlocked(level, camX, camY, camZ, qx + 0.5, qy + 0.5, qz + 0.5);
        } catch (Throwable t) {
            result = false;
        }
        particleTime.put(key, now);
        particleCache.put(key, result);
        // Clearing wholesale past 4096 entries bounds memory without tracking which entries are
        // oldest.
        if (particleTime.size() > 4096) {
            particleTime.clear();
            particleCache.clear();
        }
        return result;
    }

    private void maybeCleanup() {
        // Run from setFrameContext. This is the only place the entity cache is bounded, since
        // isOccluded never trims it.
        if (occlusionTime.size() > 4096) {
            occlusionTime.clear();
            occlusionCache.clear();
        }
        if (particleTime.size() > 4096) {
            particleTime.clear();
            particleCache.clear();
        }
    }

    private static double clamp(double v, double lo, double hi) {
        // If v is NaN, Math.min returns NaN.
        return v < lo ? lo : Math.min(v, hi);
    }

    // ------------------------------------------------------------------
    // Stats
    // ------------------------------------------------------------------

    public int renderedEntities()  { return renderedEntities; }
    public int culledEntities()    { return culledEntities; }
    public int spawnedParticles()  { return spawnedParticles; }
    public int culledParticles()   { return culledParticles; }

    public double frameMs() { return frameMs; }
    /**
     * Returns a new array on each call, so changing it does not change the stored direction.
     */
    public double[] viewDirection() { return new double[]{fwdX, fwdY, fwdZ}; }

    /** Entity count allowed by the occlusion provider; -1 if no provider is set. */
    public int allowedEntities() {
        return entityOcclusion == null ? -1 : entityOcclusion.allowedCount();
    }
    public int occlusionCacheSize() { return occlusionCache.size(); }
}
