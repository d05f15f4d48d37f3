// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.SectionRenderDispatcher (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer.chunk;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Section compile and upload queues; the stand-in compiles nothing, so they only hold what is put in them. */
public class SectionRenderDispatcher {
    private final Queue<Runnable> toUpload = new ConcurrentLinkedQueue<>();
    private volatile int toBatchCount;
    private final int freeBufferCount;

    public SectionRenderDispatcher() {
        // One buffer pack per compile worker, as many workers as spare processors (at least one).
        this.freeBufferCount = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
    }

    /**
     * Always 0 here, as nothing queues work.
     */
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
        private volatile CompiledSection compiled = CompiledSection.UNCOMPILED;

        public CompiledSection getCompiled() {
            return compiled;
        }

        /** Would mark the section for a rebuild; the stand-in compiles nothing. */
        public void setDirty(boolean playerChanged) {
        }
    }

    /** The result of a section compile. */
    public static class CompiledSection {
        public static final CompiledSection UNCOMPILED = new CompiledSection();
    }
}
