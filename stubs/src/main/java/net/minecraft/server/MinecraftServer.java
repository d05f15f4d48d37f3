// Stand-in for Minecraft's net.minecraft.server.MinecraftServer (not the real class): only what ZalveNo calls.
package net.minecraft.server;

/** The integrated server; named by the server tick hook only. */
public abstract class MinecraftServer {
}
