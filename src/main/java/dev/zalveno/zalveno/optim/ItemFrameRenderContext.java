package dev.zalveno.zalveno.optim;

/**
 * Per-thread nesting depth marking that the item inside an item frame is being drawn, so the item
 * renderer can take the frame fast path.
 */
public final class ItemFrameRenderContext {
    /**
     * Boxed depth per thread, starting at 0.
     */
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private ItemFrameRenderContext() {
    }

    public static void begin() {
        DEPTH.set(DEPTH.get() + 1);
    }

    public static void end() {
        int depth = DEPTH.get() - 1;
        if (depth <= 0) {
            // At zero the entry is removed, and an end without a begin clears it rather than going
            // negative.
            DEPTH.remove();
        } else {
            DEPTH.set(depth);
        }
    }

    public static boolean active() {
        return DEPTH.get() > 0;
    }
}
