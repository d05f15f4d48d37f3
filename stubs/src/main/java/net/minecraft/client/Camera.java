// Stand-in for Minecraft's net.minecraft.client.Camera (not the real class): only what ZalveNo calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private float yRot;
    private float xRot;
    private final Quaternionf rotation = new Quaternionf();

    public Camera() {
        setRotation(0.0F, 0.0F);
    }

    public Vec3 getPosition() { return position; }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    /** Turns view space (looking down -Z) into world space for the current yaw and pitch. */
    public Quaternionf rotation() { return rotation; }

    /**
     * Public here; the game's setPosition and setRotation are protected.
     */
    public void setPosition(Vec3 position) { this.position = position; }

    public void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        // Forward (0,0,-1) maps to (-sin(yaw)cos(pitch), -sin(pitch), cos(yaw)cos(pitch)).
        float toRad = (float) (Math.PI / 180.0);
        rotation.rotationYXZ((float) Math.PI - yRot * toRad, -xRot * toRad, 0.0F);
    }
}
