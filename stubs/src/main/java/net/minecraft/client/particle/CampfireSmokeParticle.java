// Stand-in for Minecraft's net.minecraft.client.particle.CampfireSmokeParticle (not the real class): only what ZalveNo calls.
package net.minecraft.client.particle;

public class CampfireSmokeParticle extends SingleQuadParticle {
}
