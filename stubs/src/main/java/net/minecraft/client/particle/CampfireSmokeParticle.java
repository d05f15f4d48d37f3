// Stand-in for Minecraft's net.minecraft.client.particle.CampfireSmokeParticle (not the real class): only what ZalveNo calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class CampfireSmokeParticle extends SingleQuadParticle {
    public CampfireSmokeParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }
}
