// Stand-in for Minecraft's net.minecraft.client.DeltaTracker (not the real class): only what ZalveNo calls.
package net.minecraft.client;

/** The frame's partial-tick source; named by the frame hook's signature only. */
public interface DeltaTracker {
}
