// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.gui.MapRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public class GameRenderer {
    private static final ShaderInstance PARTICLE_SHADER = new ShaderInstance("particle");

    private final Camera mainCamera = new Camera();
    private final MapRenderer mapRenderer = new MapRenderer();
    // Darkening of the world (boss fog), this tick and last tick; nothing raises it in the stand-in.
    private float darkenWorldAmount;
    private float darkenWorldAmountO;

    public GameRenderer() {
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public MapRenderer getMapRenderer() {
        return mapRenderer;
    }

    public float getDarkenWorldAmount(float partialTicks) {
        return Mth.lerp(partialTicks, darkenWorldAmountO, darkenWorldAmount);
    }

    /** Full strength while night vision is on (the stand-in has no flicker as it runs out). */
    public static float getNightVisionScale(LivingEntity entity, float partialTicks) {
        return entity.getEffect(MobEffects.NIGHT_VISION) != null ? 1.0F : 0.0F;
    }

    public static ShaderInstance getParticleShader() {
        return PARTICLE_SHADER;
    }
}
