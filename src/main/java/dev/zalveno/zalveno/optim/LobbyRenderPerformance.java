/*
 * Accumulates render time and counts per object kind during a frame, then publishes them at frame
 * end. beginFrame zeroes the plain accumulators. Each recorder, such as text(nanos), adds one
 * sample and increments its count. endFrame converts nanoseconds to milliseconds and copies the
 * counts into volatile fields. The getters return only those published fields, so they show the
 * last completed frame rather than partial sums.
 */
package dev.zalveno.zalveno.optim;

/**
 * Per-frame render cost and rendered counts for text, displays, item frames, armor stands, players and name tags.
 */
public final class LobbyRenderPerformance {
	private static long textNanos;
	private static long displayNanos;
	private static long itemFrameNanos;
	private static long armorStandNanos;
	private static long playerNanos;
	private static long nameTagNanos;
	private static int textCount;
	private static int displayCount;
	private static int itemFrameCount;
	private static int armorStandCount;
	private static int playerCount;
	private static int nameTagCount;

	private static volatile double textMs;
	private static volatile double displayMs;
	private static volatile double itemFrameMs;
	private static volatile double armorStandMs;
	private static volatile double playerMs;
	private static volatile double nameTagMs;

	private static volatile int renderedText;
	private static volatile int renderedDisplays;
	private static volatile int renderedItemFrames;
	private static volatile int renderedArmorStands;
	private static volatile int renderedPlayers;
	private static volatile int renderedNameTags;
	/**
	 * Read and written only through setProfiling and isProfiling; no recorder here checks it, so
	 * samples accumulate whether or not it is set.
	 */
	private static volatile boolean profiling;

	/**
	 * Hits counted during the current frame; itemFrameCacheHits holds the value published by the
	 * last endFrame.
	 */
	private static int itemFrameCacheHitsThisFrame;
	private static volatile int itemFrameCacheHits;

	private LobbyRenderPerformance() {
	}

	/**
	 * Must run before each frame's recorders; without it the sums carry over and the next endFrame
	 * reports totals across several frames. The published fields are left untouched, so getters
	 * keep showing the previous frame.
	 */
	public static void beginFrame() {
		textNanos = 0;
		displayNanos = 0;
		itemFrameNanos = 0;
		armorStandNanos = 0;
		playerNanos = 0;
		nameTagNanos = 0;
		textCount = 0;
		displayCount = 0;
		itemFrameCount = 0;
		armorStandCount = 0;
		playerCount = 0;
		nameTagCount = 0;
		itemFrameCacheHitsThisFrame = 0;
	}

	/** Sets whether per-object render profiling is enabled. */
	public static void setProfiling(boolean enabled) {
		profiling = enabled;
	}

	public static boolean isProfiling() {
		return profiling;
	}

	public static void endFrame() {
		// Example: 2,500,000 ns of text work in a frame publishes textMs as 2.5.
		textMs = textNanos / 1_000_000.0;
		displayMs = displayNanos / 1_000_000.0;
		itemFrameMs = itemFrameNanos / 1_000_000.0;
		armorStandMs = armorStandNanos / 1_000_000.0;
		playerMs = playerNanos / 1_000_000.0;
		nameTagMs = nameTagNanos / 1_000_000.0;
		renderedText = textCount;
		renderedDisplays = displayCount;
		renderedItemFrames = itemFrameCount;
		renderedArmorStands = armorStandCount;
		renderedPlayers = playerCount;
		renderedNameTags = nameTagCount;
		itemFrameCacheHits = itemFrameCacheHitsThisFrame;
	}

	/**
	 * Each call counts one rendered object: two texts taking 300,000 and 200,000 ns give textCount
	 * 2 and textNanos 500,000.
	 */
	public static void text(long nanos) {
		textNanos += nanos;
		textCount++;
	}

	public static void display(long nanos) {
		displayNanos += nanos;
		displayCount++;
	}

	public static void itemFrame(long nanos) {
		itemFrameNanos += nanos;
		itemFrameCount++;
	}

	public static void armorStand(long nanos) {
		armorStandNanos += nanos;
		armorStandCount++;
	}

	public static void player(long nanos) {
		playerNanos += nanos;
		playerCount++;
	}

	public static void nameTag(long nanos) {
		nameTagNanos += nanos;
		nameTagCount++;
	}

	/**
	 * Counts hits only; the time for those frames still comes through itemFrame(nanos).
	 */
	public static void itemFrameCacheHit() {
		itemFrameCacheHitsThisFrame++;
	}

	public static double textMs() {
		return textMs;
	}

	public static double displayMs() {
		return displayMs;
	}

	public static double itemFrameMs() {
		return itemFrameMs;
	}

	public static double armorStandMs() {
		return armorStandMs;
	}

	public static double playerMs() {
		return playerMs;
	}

	public static double nameTagMs() {
		return nameTagMs;
	}

	public static int renderedText() {
		return renderedText;
	}

	public static int renderedDisplays() {
		return renderedDisplays;
	}

	public static int renderedItemFrames() {
		return renderedItemFrames;
	}

	public static int renderedArmorStands() {
		return renderedArmorStands;
	}

	public static int renderedPlayers() {
		return renderedPlayers;
	}

	public static int renderedNameTags() {
		return renderedNameTags;
	}

	public static int itemFrameCacheHits() {
		return itemFrameCacheHits;
	}
}
