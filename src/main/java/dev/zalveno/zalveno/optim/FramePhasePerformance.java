/*
 * Times fixed render phases per frame. Record calls add nanoseconds to each phase's running total,
 * beginFrame zeroes all totals, and endFrame converts them into volatile millisecond fields that
 * the accessors return. Calls must run in the order beginFrame, records, endFrame. A phase
 * recorded several times in a frame is reported as the sum, and one never recorded reads 0 ms.
 * Unlike EntityPerformance, it keeps no call counts.
 */
package dev.zalveno.zalveno.optim;

/** Per-frame render phase timing. */
public final class FramePhasePerformance {
    /**
     * Plain running totals, changed only between beginFrame and endFrame. Readers on other threads
     * use the volatile millisecond fields.
     */
    private static long setupNanos;
    private static long compileNanos;
    private static long terrainNanos;
    private static long weatherNanos;
    private static long cloudsNanos;
    private static long blockEntityNanos;
    private static long entityCullingNanos;
    private static volatile double setupMs;
    private static volatile double compileMs;
    private static volatile double terrainMs;
    private static volatile double weatherMs;
    private static volatile double cloudsMs;
    private static volatile double blockEntityMs;
    private static volatile double entityCullingMs;

    private FramePhasePerformance() {}

    public static void beginFrame() {
        setupNanos = compileNanos = terrainNanos = weatherNanos = cloudsNanos = 0L;
        blockEntityNanos = entityCullingNanos = 0L;
    }
    public static void endFrame() {
        // Dividing by 1e6 converts to milliseconds: 4,200,000 ns gives 4.2 ms.
        setupMs = setupNanos / 1_000_000.0;
        compileMs = compileNanos / 1_000_000.0;
        terrainMs = terrainNanos / 1_000_000.0;
        weatherMs = weatherNanos / 1_000_000.0;
        cloudsMs = cloudsNanos / 1_000_000.0;
        blockEntityMs = blockEntityNanos / 1_000_000.0;
        entityCullingMs = entityCullingNanos / 1_000_000.0;
    }
    /**
     * Adds rather than replaces, so a phase timed in several pieces is reported as the total of
     * those pieces.
     */
    public static void recordSetup(long nanos) { setupNanos += nanos; }
    public static void recordCompile(long nanos) { compileNanos += nanos; }
    public static void recordTerrain(long nanos) { terrainNanos += nanos; }
    public static void recordWeather(long nanos) { weatherNanos += nanos; }
    public static void recordClouds(long nanos) { cloudsNanos += nanos; }
    public static void recordBlockEntity(long nanos) { blockEntityNanos += nanos; }
    public static void recordEntityCulling(long nanos) { entityCullingNanos += nanos; }
    public static double setupMs() { return setupMs; }
    public static double compileMs() { return compileMs; }
    public static double terrainMs() { return terrainMs; }
    public static double weatherMs() { return weatherMs; }
    public static double cloudsMs() { return cloudsMs; }
    public static double blockEntityMs() { return blockEntityMs; }
    public static double entityCullingMs() { return entityCullingMs; }
}
