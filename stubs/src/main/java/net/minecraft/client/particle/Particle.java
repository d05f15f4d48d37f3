// Stand-in for Minecraft's net.minecraft.client.particle.Particle (not the real class): only what ZalveNo calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.AABB;

public abstract class Particle {
    protected double xo;
    protected double yo;
    protected double zo;
    private AABB bb;
    private boolean removed;

    /** Would add the particle's vertices to the buffer. */
    public abstract void render(VertexConsumer buffer, Camera camera, float partialTick);

    /**
     * Null in this stub, since nothing sets the box; Minecraft's box is never null.
     */
    public AABB getBoundingBox() { return bb; }

    /** NeoForge's culling box: the bounding box. */
    public AABB getRenderBoundingBox(float partialTick) { return bb; }

    public void remove() { removed = true; }

    public boolean isAlive() { return !removed; }
}
