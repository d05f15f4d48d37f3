/*
 * Collects render time and call counts for entity dispatch, living entities, layers, shadows,
 * impostors, terrain and block entities, and also client entity tick time. During a frame these
 * accumulate in plain static fields; endFrame then converts the nanoseconds to milliseconds and
 * copies them into volatile fields, which the accessors return. beginFrame must run before a
 * frame's record calls and endFrame after them, and readers see the last published frame. Server
 * tick time, the impostor batch time and the blaze batch values are written directly by their
 * record methods rather than through endFrame.
 */
package dev.zalveno.zalveno.optim;

/** Entity and render timing counters, accumulated per frame and published in endFrame. */
public final class EntityPerformance {
    /**
     * Running totals, changed only by the record calls between beginFrame and endFrame. Readers
     * use the volatile copies below.
     */
    private static long dispatcherNanos;
    private static long livingNanos;
    private static long layerNanos;
    private static long shadowNanos;
    private static int dispatcherCalls;
    private static int livingCalls;
    private static int layerCalls;
    private static int shadowCalls;
    /**
     * Values published by the last endFrame. They are volatile so that a reader on another thread
     * sees whole, current values.
     */
    private static volatile double dispatcherMs;
    private static volatile double livingMs;
    private static volatile double layerMs;
    private static volatile double shadowMs;
    private static volatile int renderedDispatches;
    private static volatile int renderedLivings;
    private static volatile int renderedLayers;
    private static volatile int renderedShadows;
    private static long impostorNanos;
    private static int impostorCount;
    private static volatile double impostorMs;
    private static volatile int renderedImpostors;
    private static int impostorCandidatesThisFrame;
    private static volatile int impostorCandidates;
    private static volatile double impostorBatchMs;
    /**
     * Only stored and returned here. Callers check it to decide whether to time entity ticks and
     * call recordClientEntityTick.
     */
    private static volatile boolean profileClientEntityTicks;
    private static long clientEntityTickNanos;
    private static int clientEntityTickCount;
    private static volatile double clientEntityTickMs;
    /**
     * Set directly by recordServerTick, independently of beginFrame and endFrame.
     */
    private static volatile double serverTickMs;
    private static long terrainNanos;
    private static long blockEntityNanos;
    private static int terrainCalls;
    private static int blockEntityCalls;
    private static volatile double terrainMs;
    private static volatile double blockEntityMs;
    private static volatile int renderedTerrainCalls;
    private static volatile int renderedBlockEntityCalls;

    private EntityPerformance() {}

    public static void beginFrame() {
        dispatcherNanos = livingNanos = layerNanos = shadowNanos = 0L;
        dispatcherCalls = livingCalls = layerCalls = shadowCalls = 0;
        impostorNanos = 0L; impostorCount = 0;
        // impostorBatchMs and the blaze values are reset here and written directly by their record
        // methods, so they read zero until a batch is recorded in this frame.
        impostorCandidatesThisFrame = 0; impostorBatchMs = 0;
        clientEntityTickNanos = 0L; clientEntityTickCount = 0;
        batchedBlazes = 0; blazeBatchRenderMs = 0;
        terrainNanos = blockEntityNanos = 0L; terrainCalls = blockEntityCalls = 0;
    }

    public static void endFrame() {
        // Nanoseconds divided by 1e6 give milliseconds. For example, 2,500,000 ns becomes 2.5 ms.
        dispatcherMs = dispatcherNanos / 1_000_000.0;
        livingMs = livingNanos / 1_000_000.0;
        layerMs = layerNanos / 1_000_000.0;
        shadowMs = shadowNanos / 1_000_000.0;
        renderedDispatches = dispatcherCalls;
        renderedLivings = livingCalls;
        renderedLayers = layerCalls;
        renderedShadows = shadowCalls;
        impostorMs = impostorNanos / 1_000_000.0;
        renderedImpostors = impostorCount;
        impostorCandidates = impostorCandidatesThisFrame;
        clientEntityTickMs = clientEntityTickNanos / 1_000_000.0;
        terrainMs = terrainNanos / 1_000_000.0;
        blockEntityMs = blockEntityNanos / 1_000_000.0;
        renderedTerrainCalls = terrainCalls;
        renderedBlockEntityCalls = blockEntityCalls;
    }

    public static void recordDispatcher(long nanos) { dispatcherNanos += nanos; dispatcherCalls++; }
    public static void recordLiving(long nanos) { livingNanos += nanos; livingCalls++; }
    public static void recordLayer(long nanos) { layerNanos += nanos; layerCalls++; }
    public static void recordShadow(long nanos) { shadowNanos += nanos; shadowCalls++; }
    public static void recordImpostor(long nanos) { impostorNanos += nanos; impostorCount++; }
    public static void recordImpostorBatch(int count, long nanos) {
        // Replaces the per-frame impostor count that endFrame publishes, so the batch's count is
        // the one shown.
        impostorCount = count; impostorBatchMs = nanos / 1_000_000.0;
    }
    public static void recordImpostorCandidate() { impostorCandidatesThisFrame++; }
    public static void setEntityTickProfiling(boolean enabled) { profileClientEntityTicks = enabled; }
    public static boolean profileClientEntityTicks() { return profileClientEntityTicks; }
    /**
     * Both fields reset in beginFrame, and only the summed time is published, as
     * clientEntityTickMs.
     */
    public static void recordClientEntityTick(long nanos) {
        clientEntityTickNanos += nanos; clientEntityTickCount++;
    }

    public static void recordTerrain(long nanos) { terrainNanos += nanos; terrainCalls++; }
    public static void recordBlockEntity(long nanos) { blockEntityNanos += nanos; blockEntityCalls++; }
    public static void recordServerTick(long startedAt) {
        // startedAt must come from System.nanoTime so the difference is elapsed time. Each call
        // replaces the previous tick's value rather than adding to it.
        serverTickMs = (System.nanoTime() - startedAt) / 1_000_000.0;
    }

    private static volatile int batchedBlazes;
    private static volatile double blazeBatchRenderMs;
    public static void recordBlazeBatch(int count, long startedAt) {
        // Replaces the previous batch rather than accumulating. startedAt must come from
        // System.nanoTime.
        batchedBlazes = count; blazeBatchRenderMs = (System.nanoTime() - startedAt) / 1_000_000.0;
    }
    public static int batchedBlazes() { return batchedBlazes; }
    public static double blazeBatchRenderMs() { return blazeBatchRenderMs; }

    public static double dispatcherMs() { return dispatcherMs; }
    public static double livingMs() { return livingMs; }
    public static double layerMs() { return layerMs; }
    public static double shadowMs() { return shadowMs; }
    public static int renderedDispatches() { return renderedDispatches; }
    public static int renderedLivings() { return renderedLivings; }
    public static int renderedLayers() { return renderedLayers; }
    public static int renderedShadows() { return renderedShadows; }
    public static double impostorMs() { return impostorMs; }
    public static int renderedImpostors() { return renderedImpostors; }
    public static int impostorCandidates() { return impostorCandidates; }
    public static double impostorBatchMs() { return impostorBatchMs; }
    public static double clientEntityTickMs() { return clientEntityTickMs; }
    public static double serverTickMs() { return serverTickMs; }
    public static double terrainMs() { return terrainMs; }
    public static double blockEntityMs() { return blockEntityMs; }
    /**
     * Returns the count published by endFrame, not the running terrainCalls total.
     */
    public static int terrainCalls() { return renderedTerrainCalls; }
    public static int blockEntityCalls() { return renderedBlockEntityCalls; }
}
