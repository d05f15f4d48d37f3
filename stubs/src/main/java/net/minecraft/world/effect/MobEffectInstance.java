// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance (not the real class): only what ZalveNo calls.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
    private final int duration;

    public MobEffectInstance(MobEffect effect, int duration) {
        this.duration = duration;
    }

    // Full strength, fading out over the last 20 ticks of the effect.
    public float getBlendFactor(LivingEntity entity, float partialTick) {
        return Math.max(0.0F, Math.min(1.0F, (duration - partialTick) / 20.0F));
    }
}
