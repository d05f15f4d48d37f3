// Stand-in for Minecraft's net.minecraft.client.particle.ParticleRenderType (not the real class): only what ZalveNo calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;

import net.minecraft.client.renderer.texture.TextureManager;

public class ParticleRenderType {
    public static final ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = new ParticleRenderType("PARTICLE_SHEET_TRANSLUCENT");
    public static final ParticleRenderType NO_RENDER = new ParticleRenderType("NO_RENDER");

    private final String name;

    private ParticleRenderType(String name) {
        this.name = name;
    }

    /** Would set up GL state and start a buffer; returns null, which callers treat as "nothing to draw". */
    public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
        return null;
    }

    @Override
    public String toString() { return name; }
}
