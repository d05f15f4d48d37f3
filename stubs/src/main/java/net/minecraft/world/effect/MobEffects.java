// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects (not the real class): only what ZalveNo calls.
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect NIGHT_VISION = new MobEffect("night_vision");
    public static final MobEffect CONDUIT_POWER = new MobEffect("conduit_power");
    public static final MobEffect DARKNESS = new MobEffect("darkness");

    private MobEffects() {}
}
