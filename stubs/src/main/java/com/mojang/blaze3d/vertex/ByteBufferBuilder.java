// Stand-in for Minecraft's com.mojang.blaze3d.vertex.ByteBufferBuilder (not the real class): only what ZalveNo calls.
package com.mojang.blaze3d.vertex;

/** Backing storage for a BufferBuilder; the stand-in keeps only its capacity and whether it is closed. */
public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return "ByteBufferBuilder[" + capacity + " bytes" + (closed ? ", closed" : "") + "]";
    }
}
