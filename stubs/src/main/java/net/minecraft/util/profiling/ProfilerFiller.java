// Stand-in for Minecraft's net.minecraft.util.profiling.ProfilerFiller (not the real class): only what ZalveNo calls.
package net.minecraft.util.profiling;

import java.util.ArrayDeque;
import java.util.Deque;

// Keeps the stack of open sections; measures nothing.
public class ProfilerFiller {
    private final Deque<String> sections = new ArrayDeque<>();

    public void push(String name) {
        sections.push(name);
    }

    public void pop() {
        // The game's profiler logs an error here instead of throwing.
        if (sections.isEmpty()) throw new IllegalStateException("pop without push");
        sections.pop();
    }
}
