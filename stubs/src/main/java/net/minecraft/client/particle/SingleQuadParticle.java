// Stand-in for Minecraft's net.minecraft.client.particle.SingleQuadParticle (not the real class): only what ZalveNo calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;

import org.joml.Quaternionf;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1F;

    public FacingCameraMode getFacingCameraMode() { return FacingCameraMode.LOOKAT_XYZ; }

    public float getQuadSize(float partialTick) { return quadSize; }

    /** Would draw one camera-facing quad; nothing is drawn here. */
    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
    }

    public enum FacingCameraMode {
        /** The quad turns fully toward the camera. */
        LOOKAT_XYZ;

        public void setRotation(Quaternionf rotation, Camera camera, float partialTick) {
            rotation.set(camera.rotation());
        }
    }
}
