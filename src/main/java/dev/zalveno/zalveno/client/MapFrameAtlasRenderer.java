/*
 * Draws the maps shown in item frames from one 2048×2048 atlas texture, made of 16×16 tiles of 128
 * px, and builds all their quads into a single mesh. Each frame, beginFrame clears the collected
 * list, collect is called once per map frame with its current pose, and render uploads changed
 * pixels before drawing every collected quad. A map id keeps its tile once assigned; its pixels
 * are rewritten whenever MapRevisionTracker reports a revision different from the one last
 * uploaded. After any error, collect returns false from then on, so callers fall back to their own
 * drawing.
 */
package dev.zalveno.zalveno.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.zalveno.zalveno.Zalveno;
import dev.zalveno.zalveno.optim.MapRevisionTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

/**
 * Batches static map frames (up to 256 maps) into a single atlas texture and one
 * draw call per frame.
 *
 * <p>Maps with decorations rendered on the frame are not collected and stay on the
 * vanilla path.</p>
 */
public final class MapFrameAtlasRenderer {
    public static final MapFrameAtlasRenderer INSTANCE = new MapFrameAtlasRenderer();

    private static final int TILE_SIZE = 128;
    private static final int GRID = 16;
    /**
     * 128 × 16 = 2048 px per side, which holds 256 tiles.
     */
    private static final int ATLAS_SIZE = TILE_SIZE * GRID;

    /**
     * Map id to atlas tile; once nextTile reaches 256, maps that have no tile yet are refused.
     */
    private final Map<Integer, Tile> tiles = new HashMap<>();
    /**
     * Frames collected since the last beginFrame; frameCount tracks how many were added so they
     * can be reported.
     */
    private final List<Frame> frames = new ArrayList<>();
    /**
     * Reused by vertex for every transformed position, so each position is consumed before the
     * next call overwrites it.
     */
    private final Vector3f scratch = new Vector3f();
    private DynamicTexture atlas;
    private ResourceLocation atlasLocation;
    private int nextTile;
    /**
     * Set when the CPU-side atlas image changes; render then uploads it once before drawing.
     */
    private boolean uploadNeeded;
    private boolean disabled;
    private int frameCount;

    private MapFrameAtlasRenderer() {}

    public void beginFrame() {
        frames.clear();
        frameCount = 0;
    }

    /** Returns whether the frame is fully represented by static map pixels. */
    public boolean collect(PoseStack poseStack, MapId mapId, MapItemSavedData data, int packedLight) {
        // Returns false whenever the caller must draw the map itself: when the atlas is disabled,
        // when a decoration renders on the frame, when the atlas is full, or after an error.
        if (disabled || hasDynamicDecorations(data)) return false;
        try {
            ensureAtlas();
            Tile tile = tiles.get(mapId.id());
            if (tile == null) {
                if (nextTile >= GRID * GRID) return false; // atlas is full
                // The tile position comes from the running index: index 37 gives column 5, row 2.
                // The starting revision of Integer.MIN_VALUE makes the first comparison below
                // differ from any other tracker value, so the pixels are copied in.
                tile = new Tile(nextTile % GRID, nextTile / GRID, Integer.MIN_VALUE);
                tiles.put(mapId.id(), tile);
                nextTile++;
            }
            int revision = MapRevisionTracker.revision(mapId.id());
            if (tile.revision != revision) {
                uploadMap(tile, data);
                tile.revision = revision;
            }
            // The pose is copied, since the PoseStack entry can change after this call but is only
            // read later, in render.
            frames.add(new Frame(new Matrix4f(poseStack.last().pose()), tile, packedLight));
            frameCount++;
            return true;
        } catch (Throwable error) {
            disabled = true;
            Zalveno.LOGGER.warn("[ZalveNo] Static map-frame atlas disabled after an error.", error);
            return false;
        }
    }

    /**
     * Multiplies the level model-view onto the shared RenderSystem stack, emits one quad per
     * collected frame in POSITION_COLOR_TEX_LIGHTMAP format, and draws the mesh with the text
     * render type bound to the atlas.
     */
    public void render(Matrix4f levelModelView) {
        if (frames.isEmpty() || atlasLocation == null) return;
        boolean pushed = false;
        try {
            if (uploadNeeded) {
                atlas.upload();
                uploadNeeded = false;
            }

            Matrix4fStack modelView = RenderSystem.getModelViewStack();
            modelView.pushMatrix();
            pushed = true;
            modelView.mul(levelModelView);
            RenderSystem.applyModelViewMatrix();

            RenderType type = RenderType.text(atlasLocation);
            BufferBuilder builder = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP);
            for (Frame frame : frames) emitFrame(builder, frame);
            MeshData mesh = builder.build();
            // build() yields null when nothing was written, in which case there is nothing to
            // draw.
            if (mesh != null) type.draw(mesh);

            modelView.popMatrix();
            // Cleared after the pop so the catch block cannot pop the stack a second time.
            pushed = false;
            RenderSystem.applyModelViewMatrix();
        } catch (Throwable error) {
            // A failure after the push still pops the level model-view off the shared stack.
            if (pushed) {
                RenderSystem.getModelViewStack().popMatrix();
                RenderSystem.applyModelViewMatrix();
            }
            disabled = true;
            Zalveno.LOGGER.warn("[ZalveNo] Static map-frame atlas draw disabled after an error.", error);
        }
    }

    public int frameCount() {
        return frameCount;
    }

    public int cachedMaps() {
        return tiles.size();
    }

    private void ensureAtlas() {
        if (atlas != null) return;
        atlas = new DynamicTexture(ATLAS_SIZE, ATLAS_SIZE, true);
        atlasLocation = Minecraft.getInstance().getTextureManager()
                .register("zalveno_map_atlas", atlas);
        uploadNeeded = true;
    }

    /**
     * Copies the map's 128×128 packed colour ids, stored at index x + y * 128, into the tile's
     * square; tile (5, 2) starts at atlas pixel (640, 256).
     */
    private void uploadMap(Tile tile, MapItemSavedData data) {
        int ox = tile.x * TILE_SIZE;
        int oy = tile.y * TILE_SIZE;
        for (int y = 0; y < TILE_SIZE; y++) {
            for (int x = 0; x < TILE_SIZE; x++) {
                atlas.getPixels().setPixelRGBA(ox + x, oy + y,
                        MapColor.getColorFromPackedId(data.colors[x + y * TILE_SIZE]));
            }
        }
        uploadNeeded = true;
    }

    private boolean hasDynamicDecorations(MapItemSavedData data) {
        for (MapDecoration decoration : data.getDecorations()) {
            // Decorations that render on the frame are not part of the pixel data, so such a map
            // is left to the caller.
            if (decoration.renderOnFrame()) return true;
        }
        return false;
    }

    private void emitFrame(VertexConsumer out, Frame frame) {
        // UVs are tile coordinates divided by 16: tile x 5 spans u 0.3125 to 0.375.
        float u0 = frame.tile.x / (float) GRID;
        float v0 = frame.tile.y / (float) GRID;
        float u1 = (frame.tile.x + 1) / (float) GRID;
        float v1 = (frame.tile.y + 1) / (float) GRID;
        // A 128×128 quad in the frame's local space, 0.01 toward negative z; the local y = 128
        // edge uses v1, the bottom row of the tile.
        vertex(out, frame, 0, 128, -0.01f, u0, v1);
        vertex(out, frame, 128, 128, -0.01f, u1, v1);
        vertex(out, frame, 128, 0, -0.01f, u1, v0);
        vertex(out, frame, 0, 0, -0.01f, u0, v0);
    }

    private void vertex(VertexConsumer out, Frame frame, float x, float y, float z, float u, float v) {
        frame.pose.transformPosition(x, y, z, scratch);
        // Colour -1 is opaque white, so the texture colour passes through unchanged.
        out.addVertex(scratch.x(), scratch.y(), scratch.z()).setColor(-1).setUv(u, v)
                .setLight(frame.light);
    }

    /**
     * Grid column and row in the atlas, plus the map revision last copied into it.
     */
    private static final class Tile {
        private final int x;
        private final int y;
        private int revision;

        private Tile(int x, int y, int revision) {
            this.x = x;
            this.y = y;
            this.revision = revision;
        }
    }

    /**
     * One collected map frame: its copied pose matrix, its atlas tile and its packed light.
     */
    private record Frame(Matrix4f pose, Tile tile, int light) {}
}
