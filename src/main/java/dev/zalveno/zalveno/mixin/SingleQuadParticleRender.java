/*
 * Overwrites SingleQuadParticle.render to emit one camera-facing quad of four vertices. The
 * rotation comes from the facing mode plus an interpolated roll, the centre is the position
 * interpolated by partialTick minus the camera position, and each corner at plus or minus one is
 * rotated, scaled by the quad size and offset by that centre. Current position, roll, colour and
 * light come through ParticleRenderDataAccess, while the previous position is read reflectively.
 * The fastRenderer setting picks between a path that allocates fresh math objects on each call and
 * one that reuses per-thread scratch objects.
 */
package dev.zalveno.zalveno.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.zalveno.zalveno.config.ModConfig;

import java.lang.reflect.Field;

import net.minecraft.client.Camera;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(SingleQuadParticle.class)
public abstract class SingleQuadParticleRender {

    @Unique
    private static final ThreadLocal<Quaternionf> ZALVENO_QUATERNION = ThreadLocal.withInitial(Quaternionf::new);
    @Unique
    private static final ThreadLocal<Vector3f> ZALVENO_VERTEX = ThreadLocal.withInitial(Vector3f::new);

    @Shadow
    public abstract SingleQuadParticle.FacingCameraMode getFacingCameraMode();

    @Shadow
    public abstract float getQuadSize(float partialTick);

    @Shadow
    protected abstract float getU0();

    @Shadow
    protected abstract float getU1();

    @Shadow
    protected abstract float getV0();

    @Shadow
    protected abstract float getV1();

    @Overwrite
    public void render(final VertexConsumer vertices, final Camera camera, final float partialTick) {
        // Particle's fields are read through its accessor: Mixin shadows only fields of the target.
        final ParticleRenderDataAccess data = (ParticleRenderDataAccess) this;
        final double x = data.zalveno$getX(), y = data.zalveno$getY(), z = data.zalveno$getZ();
        final float roll = data.zalveno$getRoll(), oRoll = data.zalveno$getOldRoll();
        // If the reflective read fails, the current coordinate is used, so the lerp returns it
        // unchanged and the particle is drawn without motion smoothing.
        final double xo = zalveno$getField("xo", x);
        final double yo = zalveno$getField("yo", y);
        final double zo = zalveno$getField("zo", z);

        if (!ModConfig.CLIENT.particles.fastRenderer.get()) {
            final Quaternionf vanillaRotation = new Quaternionf();
            getFacingCameraMode().setRotation(vanillaRotation, camera, partialTick);
            // Roll is applied only when the current roll is non-zero, interpolated from the old
            // roll by partialTick.
            if (roll != 0f) {
                vanillaRotation.rotateZ(Mth.lerp(partialTick, oRoll, roll));
            }

            final Vec3 vanillaCameraPos = camera.getPosition();
            // Interpolation and camera subtraction happen in double before the float cast; for
            // example xo 10, x 11, partialTick 0.25 and camera x 10 give 0.25.
            final float vanillaX = (float) (Mth.lerp(partialTick, xo, x) - vanillaCameraPos.x());
            final float vanillaY = (float) (Mth.lerp(partialTick, yo, y) - vanillaCameraPos.y());
            final float vanillaZ = (float) (Mth.lerp(partialTick, zo, z) - vanillaCameraPos.z());
            final float vanillaSize = getQuadSize(partialTick);
            final int vanillaLight = data.zalveno$getLightColor(partialTick);
            // Corners go (1,-1), (1,1), (-1,1), (-1,-1) with matching UV corners, the same order
            // the fast path uses below.
            zalveno$vanillaVertex(vertices, vanillaRotation, vanillaX, vanillaY, vanillaZ, 1f, -1f, vanillaSize, getU1(), getV1(), vanillaLight);
            zalveno$vanillaVertex(vertices, vanillaRotation, vanillaX, vanillaY, vanillaZ, 1f, 1f, vanillaSize, getU1(), getV0(), vanillaLight);
            zalveno$vanillaVertex(vertices, vanillaRotation, vanillaX, vanillaY, vanillaZ, -1f, 1f, vanillaSize, getU0(), getV0(), vanillaLight);
            zalveno$vanillaVertex(vertices, vanillaRotation, vanillaX, vanillaY, vanillaZ, -1f, -1f, vanillaSize, getU0(), getV1(), vanillaLight);
            return;
        }

        final Quaternionf rotation = ZALVENO_QUATERNION.get();
        final Vector3f vertex = ZALVENO_VERTEX.get();

        getFacingCameraMode().setRotation(rotation, camera, partialTick);
        if (roll != 0f) {
            rotation.rotateZ(Mth.lerp(partialTick, oRoll, roll));
        }

        final Vec3 cameraPos = camera.getPosition();
        final float px = (float) (Mth.lerp(partialTick, xo, x) - cameraPos.x());
        final float py = (float) (Mth.lerp(partialTick, yo, y) - cameraPos.y());
        final float pz = (float) (Mth.lerp(partialTick, zo, z) - cameraPos.z());

        final float size = getQuadSize(partialTick);
        // Texture bounds and light are fetched once per quad and shared by all four vertices.
        final float u0 = getU0();
        final float u1 = getU1();
        final float v0 = getV0();
        final float v1 = getV1();
        final int light = data.zalveno$getLightColor(partialTick);

        zalveno$vertex(vertices, vertex, rotation, px, py, pz, 1f, -1f, size, u1, v1, light);
        zalveno$vertex(vertices, vertex, rotation, px, py, pz, 1f, 1f, size, u1, v0, light);
        zalveno$vertex(vertices, vertex, rotation, px, py, pz, -1f, 1f, size, u0, v0, light);
        zalveno$vertex(vertices, vertex, rotation, px, py, pz, -1f, -1f, size, u0, v1, light);
    }

    /**
     * Overwrites the given scratch vector with the corner (x, y, 0), rotates it, scales it by
     * size, then adds the centre; with an identity rotation, size 0.1 and corner (1,-1), the
     * vertex lands at the centre plus (0.1, -0.1, 0). Colour is read from the particle for each
     * vertex.
     */
    @Unique
    private void zalveno$vertex(final VertexConsumer vertices,
                                  final Vector3f vertex,
                                  final Quaternionf rotation,
                                  final float px,
                                  final float py,
                                  final float pz,
                                  final float x,
                                  final float y,
                                  final float size,
                                  final float u,
                                  final float v,
                                  final int light) {
        final ParticleRenderDataAccess data = (ParticleRenderDataAccess) this;
        // The offset must come last: adding the centre before rotating or scaling would rotate and
        // scale the particle's position as well.
        vertex.set(x, y, 0f)
                .rotate(rotation)
                .mul(size)
                .add(px, py, pz);
        vertices.addVertex(vertex.x(), vertex.y(), vertex.z())
                .setUv(u, v)
                .setColor(data.zalveno$getRed(), data.zalveno$getGreen(), data.zalveno$getBlue(), data.zalveno$getAlpha())
                .setLight(light);
    }

    /**
     * Same vertex math as zalveno$vertex, but allocates a new vector for every corner instead of
     * reusing scratch state.
     */
    @Unique
    private void zalveno$vanillaVertex(final VertexConsumer vertices,
                                         final Quaternionf rotation,
                                         final float px,
                                         final float py,
                                         final float pz,
                                         final float x,
                                         final float y,
                                         final float size,
                                         final float u,
                                         final float v,
                                         final int light) {
        final ParticleRenderDataAccess data = (ParticleRenderDataAccess) this;
        final Vector3f vertex = new Vector3f(x, y, 0f)
                .rotate(rotation)
                .mul(size)
                .add(px, py, pz);
        vertices.addVertex(vertex.x(), vertex.y(), vertex.z())
                .setUv(u, v)
                .setColor(data.zalveno$getRed(), data.zalveno$getGreen(), data.zalveno$getBlue(), data.zalveno$getAlpha())
                .setLight(light);
    }

    /**
     * Looks the named field up on Particle, makes it accessible and reads it as a double on every
     * call; any Throwable, such as a missing field or one that cannot be read as a double, returns
     * the fallback instead of escaping render.
     */
    @Unique
    private double zalveno$getField(final String name, final double fallback) {
        try {
            final Field f = Particle.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getDouble(this);
        } catch (final Throwable t) {
            return fallback;
        }
    }
}
