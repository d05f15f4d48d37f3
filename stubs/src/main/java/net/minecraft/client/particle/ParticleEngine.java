// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine (not the real class): only what ZalveNo calls.
package net.minecraft.client.particle;

/** Only named by the mod's mixins; the stand-in holds no particles. */
public class ParticleEngine {
}
