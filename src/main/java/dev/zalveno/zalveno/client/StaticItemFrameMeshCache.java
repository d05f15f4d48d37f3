/*
 * Caches the rendered geometry of item frames in static GPU vertex buffers, and draws those
 * buffers in place of per-frame rendering while a frame's contents, placement, light and map
 * revisions stay the same. Each frame, beginFrame resets per-frame counters. Then observe is
 * called for each item frame to record it under a change key and report a cache hit. Last,
 * processAndRender prunes frames that are gone, starts or continues a budgeted rebuild, and draws.
 * These calls share the known, pending and meshes maps, keyed by entity id, and the dirty,
 * building and rebuildRequested flags. A change seen during a build waits until that build ends,
 * and any error disables the cache.
 */
package dev.zalveno.zalveno.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.zalveno.zalveno.Zalveno;
import dev.zalveno.zalveno.optim.LightRevisionTracker;
import dev.zalveno.zalveno.optim.MapRevisionTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.ItemFrameRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class StaticItemFrameMeshCache {
    public static final StaticItemFrameMeshCache INSTANCE = new StaticItemFrameMeshCache();
    /**
     * Frames captured per processAndRender call; a rebuild of 35 frames spans four calls capturing
     * 10, 10, 10 and 5.
     */
    private static final int BUILD_BUDGET_PER_FRAME = 10;

    /**
     * Latest Entry per entity id, replaced on each accepted observe; startRebuild copies its
     * values into pending.
     */
    private final Map<Integer, Entry> known = new LinkedHashMap<>();
    /**
     * Snapshot of known taken when a rebuild starts. It is walked by buildIndex, and containsKey
     * also uses it to tell whether a frame's current key is the one its mesh was built from.
     */
    private final List<Entry> pending = new ArrayList<>();
    /**
     * Captured buffers per entity id, one for each render type that the frame's render asked for.
     */
    private final Map<Integer, List<BufferEntry>> meshes = new LinkedHashMap<>();
    /**
     * Ids observed since beginFrame; drawCached draws meshes only for these ids.
     */
    private final HashSet<Integer> visibleThisFrame = new HashSet<>();

    private Level currentLevel;
    private ItemFrameRenderer<?> renderer;
    private ItemRenderer itemRenderer;
    private int buildIndex;
    /**
     * Starts true so the first processAndRender with both renderers known begins a build.
     */
    private boolean dirty = true;
    /**
     * Set only by the error handler in processAndRender; neither beginFrame nor clear resets it.
     */
    private boolean disabled;

	/**
	 * True from startRebuild until the buildSome call that reaches the end of pending.
	 */
	private boolean building;
	/**
	 * Marks a change seen while building; it becomes dirty when the build ends instead of
	 * restarting the build midway.
	 */
	private boolean rebuildRequested;
	/**
	 * Frames actually captured by the current or last build; frames skipped as removed are not
	 * counted.
	 */
	private int cachedFrames;

	private int cacheHits;
	private int observedFrames;
    private int rejectedFrames;
    private double lastDrawMs;

    private StaticItemFrameMeshCache() {}

	/**
	 * Must run once per frame before observe; a changed or null level drops all state through
	 * clear, which also sets dirty.
	 */
	public void beginFrame() {
    Minecraft minecraft = Minecraft.getInstance();
    Level level = minecraft.level;
    if (level != this.currentLevel) {
        this.clear();
        this.currentLevel = level;
    }
    
    this.cacheHits = 0;
    this.observedFrames = 0;
    this.rejectedFrames = 0;
    this.visibleThisFrame.clear();
	}

    /**
     * Returns true only when the cache is neither dirty nor building and the frame's current key
     * matches its entry in the last rebuild's snapshot; every other case returns false. Frames are
     * rejected while the capture flag is set, which is while buildSome runs captureFrame.
     */
    public boolean observe(ItemFrame frame, ItemFrameRenderer<?> frameRenderer, ItemRenderer itemRenderer, int packedLight) {
        this.observedFrames++;
        if (this.disabled || isCapturing() || !this.isCacheable(frame, itemRenderer)) {
            this.rejectedFrames++;
            return false;
        }

        long key = key(frame);
        Entry entry = new Entry(frame, frameRenderer, packedLight, key);
        // A first sighting or a changed key counts as a change; an unchanged key leaves the flags
        // alone.
        Entry previous = this.known.put(frame.getId(), entry);
        this.visibleThisFrame.add(frame.getId());
        // The last renderers seen are the ones processAndRender waits for before it starts or
        // continues a build.
        this.renderer = frameRenderer;
        this.itemRenderer = itemRenderer;

        if (previous == null || previous.key() != key) {
            if (this.building) {
                this.rebuildRequested = true;
            } else {
                this.dirty = true;
            }
        }

        // A frame missing from the snapshot, or one with a newer key, returns false until a later
        // rebuild captures it.
        if (this.dirty || this.building || !this.containsKey(entry)) {
            return false;
        }

        this.cacheHits++;
        return true;
    }

	/**
	 * Takes the model-view matrix and projection and runs four steps in order: prune, start a
	 * rebuild if dirty, capture up to the budget, then draw.
	 */
	public void processAndRender(Matrix4f modelViewMatrix, Matrix4f projection, Camera camera) {
    if (this.disabled || this.currentLevel == null) return;

    try {
        this.pruneRemovedFrames();
        // Read before buildSome(), because a build that finishes in this call has just cleared the
        // flags, yet observe() already returned false for this frame while either was set.
        boolean wasBuildingAtStart = this.building || this.dirty; 

        // Nothing can be built before observe has supplied both renderers.
        if (this.dirty && !this.building && this.renderer != null && this.itemRenderer != null) {
            this.startRebuild();
        }

        // Also runs in the same call that started the rebuild, so capturing begins at once.
        if (this.building && this.renderer != null && this.itemRenderer != null) {
            this.buildSome();
        }

        // Draw only when no build is running now and none was due or running at the start of this frame.
        if (!this.building && !this.dirty && !wasBuildingAtStart) {
            this.drawCached(modelViewMatrix, projection, camera);
        }
        
		} catch (Throwable throwable) {
			this.disabled = true;
			Zalveno.LOGGER.warn("[ZalveNo] Static item-frame mesh cache disabled after an error.", throwable);
			this.clearBuffers();
		}
	}

	@Deprecated
    public void processAndRender() { 
    }

    /**
     * Thread-local flag, so only the thread running buildSome sees true.
     */
    public static boolean isCapturing() {
        return FrameCaptureContext.active();
    }

	public boolean isSafeToUse() {
        return false;
    }

    public int cachedFrames() { 
        return this.cachedFrames; 
    }
    public int cacheHits() { return this.cacheHits; }
    public int observedFrames() { return this.observedFrames; }
    public int rejectedFrames() { return this.rejectedFrames; }
    public double lastDrawMs() { return this.lastDrawMs; }

    private boolean isCacheable(ItemFrame frame, ItemRenderer itemRenderer) {
        ItemStack stack = frame.getItem();
        // Maps are protected by a revision tracker below, but compass/clock change
        // while present. Keep them on vanilla's live path.
        if (stack.is(Items.COMPASS) || stack.is(Items.CLOCK)) return false;
        // An empty frame is cacheable; a filled one is rejected when its baked model reports a
        // custom renderer.
        if (!stack.isEmpty()) {
            BakedModel model = itemRenderer.getModel(stack, frame.level(), null, frame.getId());
            if (model.isCustomRenderer()) return false;
        }
        return true;
    }

    /**
     * Linear scan of pending that matches both entity id and key, so each observe costs time in
     * proportion to the number of tracked frames.
     */
    private boolean containsKey(Entry wanted) {
        for (Entry entry : this.pending) {
            if (entry.frame().getId() == wanted.frame().getId() && entry.key() == wanted.key()) return true;
        }
        return false;
    }

    /**
     * Frees every old mesh first, then snapshots known. rebuildRequested is cleared because the
     * snapshot already holds every change seen so far.
     */
    private void startRebuild() {
        this.clearBuffers();
        this.pending.clear();
        this.pending.addAll(this.known.values());
        this.buildIndex = 0;
        this.dirty = false;
        this.building = true;
        this.rebuildRequested = false;
        this.cachedFrames = 0;
    }

	/**
	 * Captures the next frames of pending within the budget; with 25 pending and buildIndex 20 the
	 * limit is 5. The capture flag is cleared in finally even if a render throws.
	 */
	private void buildSome() {
		FrameCaptureContext.begin();
		try {
			int limit = Math.min(BUILD_BUDGET_PER_FRAME, this.pending.size() - this.buildIndex);
			for (int i = 0; i < limit; i++) {
				Entry entry = this.pending.get(this.buildIndex++);
				// Removed or foreign-level frames still use up budget and advance buildIndex.
				if (entry.frame().isRemoved() || entry.frame().level() != this.currentLevel) continue;
				this.captureFrame(entry);
				this.cachedFrames++;
			}
		} finally {
			FrameCaptureContext.end();
		}
		// Once all of pending is walked the build ends, and a change seen meanwhile makes the next
		// call start a fresh build.
		if (this.buildIndex >= this.pending.size()) {
			this.building = false;
			if (this.rebuildRequested) this.dirty = true;
		}
	}

    /**
     * Renders the frame into buffers in world coordinates with no camera offset, partial tick 1.0
     * and the packed light stored at observe time. The pose moves 0.3 along the facing step and
     * down 0.25, so a frame at z 10.0 with step (0, 0, 1) is placed at z 10.3.
     */
    private void captureFrame(Entry entry) {
        FrameCaptureSource capture = new FrameCaptureSource();
        PoseStack pose = new PoseStack();
        Direction facing = entry.frame().getDirection();
        pose.translate(
            entry.frame().getX() + facing.getStepX() * 0.3f,
            entry.frame().getY() - 0.25 + facing.getStepY() * 0.3f,
            entry.frame().getZ() + facing.getStepZ() * 0.3f
        );
        ((ItemFrameRenderer<ItemFrame>) entry.renderer()).render(entry.frame(), entry.frame().getYRot(), 1.0f, pose, capture, entry.packedLight());
        // Replaces any list under this id; startRebuild has already closed the earlier buffers.
        this.meshes.put(entry.frame().getId(), capture.upload());
    }

    /**
     * Meshes are in world coordinates, so the model-view matrix is copied and shifted by the
     * negative camera position; the caller's matrix is left unchanged.
     */
    private void drawCached(Matrix4f modelViewMatrix, Matrix4f projection, Camera camera) {
        long start = System.nanoTime();
		Vec3 cameraPos = camera.getPosition();
		Matrix4f matrix = new Matrix4f(modelViewMatrix).translate((float)-cameraPos.x, (float)-cameraPos.y, (float)-cameraPos.z);

        for (int frameId : this.visibleThisFrame) {
            List<BufferEntry> frameMeshes = this.meshes.get(frameId);
            if (frameMeshes == null) continue;

            for (BufferEntry bufferEntry : frameMeshes) {
                // The shader is read after setupRenderState has selected it; with no shader the
                // draw is skipped but the state is still cleared.
                bufferEntry.type().setupRenderState();
                ShaderInstance shader = RenderSystem.getShader();
                if (shader != null) {
                    bufferEntry.buffer().bind();
                    bufferEntry.buffer().drawWithShader(matrix, projection, shader);
                    VertexBuffer.unbind();
                }
                bufferEntry.type().clearRenderState();
            }
        }
        // Nanoseconds to milliseconds: 2,500,000 ns gives 2.5.
        this.lastDrawMs = (System.nanoTime() - start) / 1_000_000.0;
    }

    /**
     * Resets tracking and buffers and sets dirty so tracking starts over; disabled and the
     * observed and rejected counters are not reset.
     */
    public void clear() {
        this.known.clear();
        this.pending.clear();
        this.visibleThisFrame.clear();
        this.clearBuffers();
        this.buildIndex = 0;
        this.dirty = true;
        this.building = false;
        this.rebuildRequested = false;
        this.cachedFrames = 0;
        this.cacheHits = 0;
        this.lastDrawMs = 0.0;
    }

    /**
     * Closes every uploaded VertexBuffer before dropping the lists, releasing their GPU memory.
     */
    private void clearBuffers() {
        for (List<BufferEntry> list : this.meshes.values()) {
            for (BufferEntry entry : list) entry.buffer().close();
        }
        this.meshes.clear();
    }

    private void pruneRemovedFrames() {
        // removeIf on the values view removes entries from known itself.
        boolean changed = this.known.values().removeIf(e -> e.frame().isRemoved() || e.frame().level() != this.currentLevel);
        // Same deferral as observe: mid-build, the change waits for the build to end.
        if (changed) {
            if (this.building) {
                this.rebuildRequested = true;
            } else {
                this.dirty = true;
            }
        }
    }

    /**
     * Folds into one value, with factor 31: the item hash, rotation, facing, invisibility, the map
     * revision for framed maps and the light revision of the frame's section. A change in any of
     * them normally yields a new key. Block coordinates shift right by 4 to get sections, flooring
     * negatives, so block (35, 70, -1) is section (2, 4, -1).
     */
    private static long key(ItemFrame frame) {
        int revision = LightRevisionTracker.revision(SectionPos.asLong(frame.getBlockX() >> 4, frame.getBlockY() >> 4, frame.getBlockZ() >> 4));
        long state = frame.getItem().hashCode();
        state = state * 31L + frame.getRotation();
        state = state * 31L + frame.getDirection().get3DDataValue();
        state = state * 31L + (frame.isInvisible() ? 1L : 0L);
        MapId mapId = frame.getFramedMapId(frame.getItem());
        if (mapId != null) state = state * 31L + MapRevisionTracker.revision(mapId.id());
        state = state * 31L + revision;
        return state;
    }

    /**
     * Thread-local flag, false by default, set only around captures.
     */
    private static final class FrameCaptureContext {
        private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> false);
        static void begin() { ACTIVE.set(true); }
        static void end() { ACTIVE.set(false); }
        static boolean active() { return ACTIVE.get(); }
    }

    /**
     * key holds the value from key() at observe time.
     */
    private record Entry(ItemFrame frame, ItemFrameRenderer<?> renderer, int packedLight, long key) {}
    private record BufferEntry(RenderType type, VertexBuffer buffer) {}

    /**
     * MultiBufferSource that hands out one builder per render type, kept in first-request order;
     * upload and drawCached follow that order.
     */
    private static final class FrameCaptureSource implements MultiBufferSource {
        private final Map<RenderType, CaptureBuilder> builders = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return this.builders.computeIfAbsent(renderType, CaptureBuilder::new).builder;
        }

        /**
         * A builder with no vertices yields null from build and gets no buffer. Its storage is
         * closed either way, after upload has copied the mesh.
         */
        List<BufferEntry> upload() {
            List<BufferEntry> result = new ArrayList<>();
            for (CaptureBuilder capture : this.builders.values()) {
                MeshData mesh = capture.builder.build();
                if (mesh != null) {
                    VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                    buffer.upload(mesh);
                    result.add(new BufferEntry(capture.type, buffer));
                }
                capture.storage.close();
            }
            return result;
        }
    }

    private static final class CaptureBuilder {
        private final RenderType type;
        private final ByteBufferBuilder storage;
        private final BufferBuilder builder;
        private CaptureBuilder(RenderType type) {
            this.type = type;
            // Storage starts at the render type's buffer size, but at least 4096 bytes.
            this.storage = new ByteBufferBuilder(Math.max(4096, type.bufferSize()));
            this.builder = new BufferBuilder(this.storage, type.mode(), type.format());
        }
    }
}
