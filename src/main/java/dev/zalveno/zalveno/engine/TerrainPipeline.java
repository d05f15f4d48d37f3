package dev.zalveno.zalveno.engine;

import dev.zalveno.zalveno.config.ModConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.joml.Matrix4f;

/**
 * Central background execution engine.
 *
 * Responsibilities:
 * - Off-thread camera frustum/cull planning for the chunk radius.
 * - General async lane for submitted tasks.
 * - Thread-safe counters for queued, completed and rejected tasks.
 *
 * IMPORTANT: this class never touches Minecraft render state.
 */
public final class TerrainPipeline {

    /**
     * Held but not read by any code in this class.
     */
    private final ZalveNoEngine engine;
    private final ExecutorService workers;
    private final Semaphore slots;
    private final AtomicInteger queueSize = new AtomicInteger();
    private final AtomicLong completed = new AtomicLong();
    private final AtomicLong rejected = new AtomicLong();

    private final AtomicBoolean planning = new AtomicBoolean();
    private volatile PlanResult plan;
    /**
     * Starts at Integer.MAX_VALUE so the first requestPlan call passes the frame-interval check;
     * clear() resets it to the same value for that reason.
     */
    private int framesSincePlan = Integer.MAX_VALUE;

    private double lastCamX, lastCamY, lastCamZ;
    private float lastCamYaw, lastCamPitch;
    private boolean hasLastCam;

    public TerrainPipeline(ZalveNoEngine engine) {
        this.engine = engine;
        int cores = Runtime.getRuntime().availableProcessors();
        // Keeps one core back when it can, with a minimum of two workers. On 8 cores this gives 7
        // threads; on 1 or 2 cores it gives 2.
        int threads = Math.max(2, cores - 1);
        this.workers = Executors.newFixedThreadPool(threads, new ThreadFactory() {
            private final AtomicInteger n = new AtomicInteger();
            @Override public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ZalveNo-Worker-" + n.incrementAndGet());
                // Daemon threads so the pool never keeps the JVM alive at exit.
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }
        });
        // Allow some queue depth beyond the worker count for bursts, but
        // bound it so a stalled downstream consumer never piles unbounded
        // work up in memory. Submissions beyond the bound are dropped
        // (and counted) instead of blocking the caller.
        this.slots = new Semaphore(Math.max(16, threads * 8));
    }

    /** Called once per rendered frame; the count stops at Integer.MAX_VALUE instead of wrapping. */
    public void onFrameRendered() {
        if (framesSincePlan < Integer.MAX_VALUE) framesSincePlan++;
    }

    /**
     * Request an off-thread frustum/cull plan. Rate-limited by camera motion
     * and a frame interval.
     *
     * @param modelView  camera model-view matrix at capture time (snapshotted here)
     * @param projection projection matrix at capture time
     */
    public void requestPlan(ClientHook.CameraState cam, Matrix4f modelView, Matrix4f projection, boolean swap,
                            int radius, int minSec, int maxSec) {
        // The plan interval grows with the radius. At radius 32 the floor is 8 frames even when
        // the configured interval is lower.
        int interval = Math.max(ModConfig.CLIENT.render.planIntervalFrames.get(), radius / 4);
        if (framesSincePlan < interval) return;
        // The frame counter resets before the null and motion checks, so a skipped request still
        // uses up this interval.
        framesSincePlan = 0;

        if (cam == null || modelView == null || projection == null || radius < 1) return;
        // A camera that moved less than a quarter block and turned less than half a degree keeps
        // the current plan.
        if (hasLastCam
                && Math.abs(cam.x() - lastCamX) < 0.25
                && Math.abs(cam.y() - lastCamY) < 0.25
                && Math.abs(cam.z() - lastCamZ) < 0.25
                && Math.abs(cam.yaw() - lastCamYaw) < 0.5f
                && Math.abs(cam.pitch() - lastCamPitch) < 0.5f) {
            return;
        }
        lastCamX = cam.x(); lastCamY = cam.y(); lastCamZ = cam.z();
        lastCamYaw = cam.yaw(); lastCamPitch = cam.pitch();
        hasLastCam = true;

        // Only one plan may be in flight. A request made while one is running is dropped, not
        // queued.
        if (!planning.compareAndSet(false, true)) return;
        // Snapshot the view-projection on the calling thread so the worker
        // never reads tearing, half-updated render state.
        Matrix4f viewProj = swap
                ? new Matrix4f(modelView).mul(projection)
                : new Matrix4f(projection).mul(modelView);

        // The worker clears the planning flag in a finally block, so an exception in compute
        // cannot leave planning stuck at true.
        boolean submitted = submitTracked("plan", () -> {
            try {
                plan = PlanResult.compute(cam, viewProj, radius, minSec, maxSec);
            } finally {
                planning.set(false);
            }
        });
        // If backpressure rejects the task it never runs, so the flag has to be cleared here.
        if (!submitted) planning.set(false);
    }

    /** Shared backpressure path: bounded by {@link #slots}. */
    private boolean submitTracked(String name, Runnable task) {
        // Does not block. When all slots are taken the task is dropped and counted as rejected.
        if (!slots.tryAcquire()) {
            rejected.incrementAndGet();
            return false;
        }
        queueSize.incrementAndGet();
        workers.execute(() -> {
            try {
                task.run();
                completed.incrementAndGet();
            } catch (Throwable t) {
                // A failed task still counts as completed, and its exception is swallowed.
                // completedTasks therefore counts finished runs, not successes.
                completed.incrementAndGet();
            } finally {
                queueSize.decrementAndGet();
                // The slot is released only after the task ends, so the semaphore bounds queued
                // and running work together.
                slots.release();
            }
        });
        return true;
    }

    // ---- Plan queries (main thread, O(1)) ---------------------------------

    /** Is this section plausibly in the camera view? Conservative on no-plan. */
    public boolean isLikelyVisible(int sectionX, int sectionY, int sectionZ) {
        // Reads the volatile field once so the whole query works against the same plan.
        PlanResult p = plan;
        return p == null || p.isVisible(sectionX, sectionY, sectionZ);
    }

    public boolean isNearCamera(int sectionX, int sectionZ, int radius) {
        PlanResult p = plan;
        // With no plan every section counts as near, keeping callers on the default path.
        return p == null || p.isNear(sectionX, sectionZ, radius);
    }

    public int plannedVisible() { PlanResult p = plan; return p == null ? 0 : p.visible; }
    public int plannedTotal() { PlanResult p = plan; return p == null ? 0 : p.total; }
    public double lastPlanMs() { PlanResult p = plan; return p == null ? 0 : p.ms; }
    public boolean isPlanning() { return planning.get(); }

    // ---- General lane -----------------------------------------------------

    public void submit(String name, Runnable task) {
        submitTracked(name, task);
    }

    public int queueSize() { return queueSize.get(); }
    public long completedTasks() { return completed.get(); }
    public long rejectedTasks() { return rejected.get(); }

    /**
     * Called from the render side. A plan still running on a worker may publish a result after
     * this clears it, and that plan stays until the next clear.
     */
    public void clear() {
        plan = null;
        planning.set(false);
        hasLastCam = false;
        framesSincePlan = Integer.MAX_VALUE;
    }

    public void shutdown() {
        workers.shutdownNow();
    }

    // ---- Data -------------------------------------------------------------

    /** Immutable result of an off-thread frustum/cull plan. */
    public static final class PlanResult {
        /**
         * The grid is indexed as [dx][dy][dz]. With radius 2 and sizeY 3, sizeXZ is 5 and the grid
         * holds 5*3*5 = 75 cells.
         */
        private final int camSX, camSZ, radius, minSec, sizeY, sizeXZ;
        private final boolean[] grid;
        private final int visible;
        private final int total;
        private final double ms;

        private PlanResult(int camSX, int camSZ, int radius, int minSec, int sizeY, int sizeXZ,
                           boolean[] grid, int visible, int total, double ms) {
            this.camSX = camSX; this.camSZ = camSZ; this.radius = radius; this.minSec = minSec;
            this.sizeY = sizeY; this.sizeXZ = sizeXZ; this.grid = grid;
            this.visible = visible; this.total = total; this.ms = ms;
        }

        static PlanResult compute(ClientHook.CameraState cam, Matrix4f viewProj, int radius, int minSec, int maxSec) {
            long t0 = System.nanoTime();
            int pad = ModConfig.CLIENT.render.planPadding.get();
            // Extract the frustum planes once for the whole grid.
            float[] planes = FrustumCuller.planesOf(viewProj, cam.x(), cam.y(), cam.z());
            // Leaving planes null marks every cell visible instead of skipping the plan.
            boolean allVisible = (planes == null);
            // At least one vertical layer is planned, even when maxSec is below minSec.
            int sizeY = Math.max(1, maxSec - minSec + 1);
            int sizeXZ = radius * 2 + 1;
            boolean[] grid = new boolean[sizeXZ * sizeY * sizeXZ];
            // floor keeps negative coordinates correct: x = -1 lands in section -1, where a cast
            // would give 0.
            int camSX = (int) Math.floor(cam.x() / 16.0);
            int camSZ = (int) Math.floor(cam.z() / 16.0);
            int visible = 0;
            int total = 0;
            for (int dx = -radius; dx <= radius; dx++) {
                int baseX = (dx + radius) * sizeY * sizeXZ;
                for (int dz = -radius; dz <= radius; dz++) {
                    for (int dy = 0; dy < sizeY; dy++) {
                        total++;
                        boolean vis = allVisible
                                || FrustumCuller.visible(planes, camSX + dx, minSec + dy, camSZ + dz, pad);
                        grid[baseX + dy * sizeXZ + (dz + radius)] = vis;
                        if (vis) visible++;
                    }
                }
            }
            double ms = (System.nanoTime() - t0) / 1_000_000.0;
            return new PlanResult(camSX, camSZ, radius, minSec, sizeY, sizeXZ, grid, visible, total, ms);
        }

        boolean isVisible(int x, int y, int z) {
            int dx = x - camSX, dz = z - camSZ;
            // Sections outside the planned horizontal square count as not visible.
            if (dx < -radius || dx > radius || dz < -radius || dz > radius) return false;
            int dy = y - minSec;
            // Outside the vertical range the answer is visible, the opposite of the horizontal
            // rule.
            if (dy < 0 || dy >= sizeY) return true;
            return grid[(dx + radius) * sizeY * sizeXZ + dy * sizeXZ + (dz + radius)];
        }

        boolean isNear(int x, int z, int r) {
            return Math.abs(x - camSX) <= r && Math.abs(z - camSZ) <= r;
        }
    }
}
