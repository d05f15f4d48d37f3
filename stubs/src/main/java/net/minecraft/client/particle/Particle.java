// Stand-in for Minecraft's net.minecraft.client.particle.Particle (not the real class): only what ZalveNo calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.AABB;

public abstract class Particle {
    /** Half the width and the height of the box a new particle gets. */
    private static final double HALF_SIZE = 0.1;

    protected final ClientLevel level;
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    private AABB bb;
    private boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = this.xo = x;
        this.y = this.yo = y;
        this.z = this.zo = z;
        this.bb = new AABB(x - HALF_SIZE, y, z - HALF_SIZE, x + HALF_SIZE, y + 2 * HALF_SIZE, z + HALF_SIZE);
    }

    /** Would add the particle's vertices to the buffer. */
    public abstract void render(VertexConsumer buffer, Camera camera, float partialTick);

    public AABB getBoundingBox() { return bb; }

    public void setBoundingBox(AABB box) { this.bb = box; }

    /** NeoForge's culling box: the bounding box. */
    public AABB getRenderBoundingBox(float partialTick) { return bb; }

    public void remove() { removed = true; }

    public boolean isAlive() { return !removed; }
}
