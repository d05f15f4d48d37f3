/*
 * Skips translucent resorting for render sections whose centre lies farther from the camera than
 * the configured transparency sort distance, by setting the return value to false before the
 * vanilla body runs. A limit of zero or less disables the check, and when there is no loaded
 * world, section origin or camera, the vanilla resort runs.
 */
package dev.zalveno.zalveno.mixin;

import dev.zalveno.zalveno.client.VanillaBridge;
import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.client.renderer.chunk.SectionRenderDispatcher$RenderSection")
public abstract class TransparencySortThrottle {

    static {
        ZalveNoEngine.MIXIN_TRANSPARENCY = true;
    }

    @Shadow
    public abstract BlockPos getOrigin();

    @Inject(method = "resortTransparency(Lnet/minecraft/client/renderer/RenderType;Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher;)Z", at = @At("HEAD"), cancellable = true)
    private void zalveno$throttleResort(final RenderType renderType,
                                          final SectionRenderDispatcher dispatcher,
                                          final CallbackInfoReturnable<Boolean> cir) {
        if (!ZalveNoEngine.isWorldLoaded()) {
            return;
        }

        final double limit = ModConfig.CLIENT.render.transparencySortDistance.get();
        if (limit <= 0) {
            return;
        }

        final BlockPos origin = this.getOrigin();
        if (origin == null) {
            return;
        }

        final Camera camera = VanillaBridge.mainCamera(Minecraft.getInstance());
        if (camera == null) {
            return;
        }

        final Vec3 pos = camera.getPosition();
        // A section spans 16 blocks, so the origin plus 8 on each axis is its centre.
        final double dx = origin.getX() + 8.0 - pos.x;
        final double dy = origin.getY() + 8.0 - pos.y;
        final double dz = origin.getZ() + 8.0 - pos.z;

        // Squared distances avoid a square root; with limit 64 and a centre offset of (48, 0, 48),
        // 4608 exceeds 4096, so the resort is skipped.
        if (dx * dx + dy * dy + dz * dz > limit * limit) {
            cir.setReturnValue(false);
        }
    }
}
