package dev.zalveno.zalveno.mixin;

import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips client-side ticks of distant entities on a distance-scaled interval.
 */
@Mixin(Entity.class)
public abstract class EntityTickThrottle
{
    static
    {
        // Marks the entity tick mixin as applied.
        ZalveNoEngine.MIXIN_ENTITY_TICK = true;
    }

    @Inject(method = "tick()V", at = @At("HEAD"), cancellable = true, require = 1)
    private void zalveno$throttleEntityTick(final CallbackInfo callback)
    {
        if (!ZalveNoEngine.isWorldLoaded() || !ModConfig.CLIENT.entities.tickThrottle.get())
        {
            return;
        }
        final Entity self = (Entity) (Object) this;
        if (!self.level().isClientSide())
        {
            return;
        }
        final Minecraft minecraft = Minecraft.getInstance();
        // The local player and anything it rides must tick every frame to keep movement and camera
        // in step.
        if (minecraft.player == null || minecraft.level == null || self == minecraft.player
                || self == minecraft.player.getVehicle() || self == minecraft.player.getRootVehicle())
        {
            return;
        }
        if (self.isAlwaysTicking())
        {
            return;
        }

        // Squared distance from the entity's center to the player's eye height.
        final double dx = self.getX() - minecraft.player.getX();
        final double dy = self.getY() + self.getBbHeight() * 0.5 - minecraft.player.getEyeY();
        final double dz = self.getZ() - minecraft.player.getZ();
        final double distanceSq = dx * dx + dy * dy + dz * dz;

        // Entities within the throttle distance of the player tick normally.
        double throttleDistance = ModConfig.CLIENT.entities.tickThrottleDistance.get();
        final ZalveNoEngine engine = ZalveNoEngine.get();
        final boolean aggressiveFarm = ModConfig.CLIENT.entities.aggressiveFarmClientTicks.get()
                && engine != null && engine.stats.entities > 80;
        if (aggressiveFarm)
        {
            // With many entities loaded, throttling starts no farther than 12 blocks away.
            throttleDistance = Math.min(throttleDistance, 12.0);
        }
        if (distanceSq < throttleDistance * throttleDistance)
        {
            return;
        }

        // Optionally throttle only entities behind the player's view direction.
        if (ModConfig.CLIENT.entities.tickThrottleOffscreenOnly.get() && !aggressiveFarm)
        {
            final float yaw = minecraft.player.getYRot() * Mth.DEG_TO_RAD;
            final float pitch = minecraft.player.getXRot() * Mth.DEG_TO_RAD;
            final double fx = -Mth.sin(yaw) * Mth.cos(pitch);
            final double fy = -Mth.sin(pitch);
            final double fz = Mth.cos(yaw) * Mth.cos(pitch);
            // A non-negative dot product with the look vector means the entity is ahead or beside,
            // so it is not throttled.
            if (dx * fx + dy * fy + dz * fz >= 0.0)
            {
                return;
            }
        }

        // Scale the tick interval by how far beyond the minimum throttle distance the entity is.
        int interval = 2;
        double step = throttleDistance + 24.0;
        final int max = ModConfig.CLIENT.entities.maxTickThrottleInterval.get();
        // Each 24 blocks past the throttle distance adds one tick, for example distance 32 with an
        // entity 70 blocks away gives interval 3, capped at max.
        for (; interval < max && distanceSq > step * step; interval++, step += 24.0)
        {}

        // After a frame slower than 16 ms, double the interval, capped at twice the configured max.
        if (engine != null && engine.stats.lastFrameMs > 16.0)
        {
            interval = Math.min(max * 2, interval * 2);
        }

        final int tick = (int) minecraft.level.getGameTime();
        // Adding the entity id spreads skipped ticks across entities; floorMod keeps the result
        // non-negative when id plus time is negative.
        if (Math.floorMod(self.getId() + tick, interval) != 0)
        {
            callback.cancel();
        }
    }
}
