// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.SectionRenderDispatcher (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer.chunk;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;

/** Section compile and upload queues; the stand-in compiles nothing, so they only hold what is put in them. */
public class SectionRenderDispatcher {
    private final Queue<Runnable> toUpload = new ConcurrentLinkedQueue<>();
    private volatile int toBatchCount;
    private final int freeBufferCount;

    public SectionRenderDispatcher() {
        // One buffer pack per compile worker, as many workers as spare processors (at least one).
        this.freeBufferCount = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
    }

    public int getToBatchCount() {
        return toBatchCount;
    }

    public int getToUpload() {
        return toUpload.size();
    }

    public int getFreeBufferCount() {
        return freeBufferCount;
    }

    /** One 16x16x16 section of the level. */
    public class RenderSection {
        private final int index;
        private final BlockPos origin;
        private volatile CompiledSection compiled = CompiledSection.UNCOMPILED;
        private boolean dirty = true;

        public RenderSection(int index, int x, int y, int z) {
            this.index = index;
            this.origin = new BlockPos(x, y, z);
        }

        public BlockPos getOrigin() {
            return origin;
        }

        public CompiledSection getCompiled() {
            return compiled;
        }

        /** Marks the section for a rebuild; the flag says whether a player's change caused it (unused here). */
        public void setDirty(boolean playerChanged) {
            dirty = true;
        }

        public boolean isDirty() {
            return dirty;
        }

        @Override
        public String toString() {
            return "RenderSection[" + index + " at " + origin + (dirty ? ", dirty" : "") + "]";
        }
    }

    /** The result of a section compile. */
    public static class CompiledSection {
        public static final CompiledSection UNCOMPILED = new CompiledSection();
    }
}
