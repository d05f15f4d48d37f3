/*
 * Counts skipped entity AI updates per server tick. beginServerTick zeroes the running count and
 * endServerTick publishes it to a volatile field, which skippedAiLastTick returns.
 */
package dev.zalveno.zalveno.optim;

/** Per-server-tick count of skipped entity AI updates. */
public final class FarmSimulationPerformance {
    private static int skippedAiThisTick;
    private static volatile int skippedAiLastTick;
    private FarmSimulationPerformance() {}
    public static void beginServerTick() { skippedAiThisTick = 0; }
    public static void recordSkippedAi() { skippedAiThisTick++; }
    public static void endServerTick() { skippedAiLastTick = skippedAiThisTick; }
    public static int skippedAiLastTick() { return skippedAiLastTick; }
}
