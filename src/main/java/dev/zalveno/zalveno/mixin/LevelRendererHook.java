package dev.zalveno.zalveno.mixin;

import dev.zalveno.zalveno.client.EntityImpostorBatchRenderer;
import dev.zalveno.zalveno.client.MapFrameAtlasRenderer;
import dev.zalveno.zalveno.engine.ZalveNoEngine;
import dev.zalveno.zalveno.optim.EntityPerformance;
import dev.zalveno.zalveno.optim.FramePhasePerformance;
import dev.zalveno.zalveno.optim.LobbyRenderPerformance;
import dev.zalveno.zalveno.optim.PerformanceDiagnostics;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Frame start and end around the world render: per-frame resets, frame timing and the engine's frame work. */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererHook {
    static {
        ZalveNoEngine.MIXIN_LEVEL_RENDERER = true;
    }

    @Inject(method = "renderLevel(Lnet/minecraft/client/DeltaTracker;ZLnet/minecraft/client/Camera;Lnet/minecraft/client/renderer/GameRenderer;Lnet/minecraft/client/renderer/LightTexture;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;)V",
            at = @At("HEAD"), require = 1)
    private void zalveno$frameStart(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera,
                                    GameRenderer gameRenderer, LightTexture lightTexture,
                                    Matrix4f frustumMatrix, Matrix4f projectionMatrix, CallbackInfo info) {
        if (!ZalveNoEngine.isWorldLoaded()) {
            return;
        }
        // The per-frame counters and batches are reset before anything of this frame records
        // into them.
        EntityPerformance.beginFrame();
        FramePhasePerformance.beginFrame();
        LobbyRenderPerformance.beginFrame();
        EntityImpostorBatchRenderer.INSTANCE.beginFrame();
        MapFrameAtlasRenderer.INSTANCE.beginFrame();
        ZalveNoEngine engine = ZalveNoEngine.get();
        if (engine != null) {
            // The frustum matrix is the camera's rotation only; the terrain plan tests sections
            // in world space, so the camera's translation is added to a copy.
            Vec3 position = camera.getPosition();
            engine.onFrameStart(new Matrix4f(frustumMatrix).translate((float) -position.x, (float) -position.y, (float) -position.z),
                    projectionMatrix);
        }
    }

    @Inject(method = "renderLevel(Lnet/minecraft/client/DeltaTracker;ZLnet/minecraft/client/Camera;Lnet/minecraft/client/renderer/GameRenderer;Lnet/minecraft/client/renderer/LightTexture;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;)V",
            at = @At("TAIL"), require = 1)
    private void zalveno$frameEnd(CallbackInfo info) {
        if (!ZalveNoEngine.isWorldLoaded()) {
            return;
        }
        ZalveNoEngine engine = ZalveNoEngine.get();
        if (engine != null) {
            engine.onFrameEnd();
        }
        EntityPerformance.endFrame();
        FramePhasePerformance.endFrame();
        LobbyRenderPerformance.endFrame();
        PerformanceDiagnostics.onFrameEnd();
    }
}
