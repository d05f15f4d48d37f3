/*
 * Brackets each level render. At HEAD it resets the per-frame recorders and batching renderers and
 * hands the engine the frame's world-space view and its projection. At TAIL it ends the frame for
 * the engine first, then closes the recorders, then calls diagnostics. It also times four vanilla
 * phases: setup, section compile, section layers and block entity iteration. Each start is stored
 * at HEAD, but a duration is recorded at RETURN only when a world is loaded and phase timings are
 * switched on.
 */
package dev.zalveno.zalveno.mixin;

import dev.zalveno.zalveno.client.EntityImpostorBatchRenderer;
import dev.zalveno.zalveno.client.MapFrameAtlasRenderer;
import dev.zalveno.zalveno.config.ModConfig;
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
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Frame start and end around the world render: per-frame resets, frame timing and the engine's
 * frame work; and the time of the render phases within it.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererHook {
    /**
     * Start times of the four timed phases; each is written at its method's HEAD and read at its
     * RETURN.
     */
    @Unique private long zalveno$setupStart;
    @Unique private long zalveno$compileStart;
    @Unique private long zalveno$terrainStart;
    @Unique private long zalveno$blockEntityStart;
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
        // The map atlas batch cleared here is filled while entities draw and flushed at the
        // AFTER_ENTITIES stage of this same render.
        FramePhasePerformance.beginFrame();
        LobbyRenderPerformance.beginFrame();
        EntityImpostorBatchRenderer.INSTANCE.beginFrame();
        MapFrameAtlasRenderer.INSTANCE.beginFrame();
        ZalveNoEngine engine = ZalveNoEngine.get();
        if (engine != null) {
            // The frustum matrix is the camera's rotation only; the terrain plan tests sections
            // in world space, so the camera's translation is added to a copy.
            Vec3 position = camera.getPosition();
            // JOML's translate changes the matrix it is called on, hence the copy, leaving
            // vanilla's frustum matrix untouched. Example: with the camera at (100, 64, -20), the
            // copy is translated by (-100, -64, 20), so the camera's world position maps to the
            // origin.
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
            // The engine finishes its frame work before the recorders end the frame, and
            // PerformanceDiagnostics.onFrameEnd is called last.
            engine.onFrameEnd();
        }
        EntityPerformance.endFrame();
        FramePhasePerformance.endFrame();
        LobbyRenderPerformance.endFrame();
        PerformanceDiagnostics.onFrameEnd();
    }

    @Unique
    private static boolean zalveno$phaseTimings() {
        // The world check comes first, and the config value is read on every phase end, so
        // switching timings on or off applies from the next phase.
        return ZalveNoEngine.isWorldLoaded() && ModConfig.CLIENT.diagnostics.phaseTimings.get();
    }

    @Inject(method = "setupRender(Lnet/minecraft/client/Camera;Lnet/minecraft/client/renderer/culling/Frustum;ZZ)V", at = @At("HEAD"), require = 1)
    private void zalveno$beginSetup(CallbackInfo info) {
        // Stored unconditionally; whether it is used is decided at RETURN.
        zalveno$setupStart = System.nanoTime();
    }

    @Inject(method = "setupRender(Lnet/minecraft/client/Camera;Lnet/minecraft/client/renderer/culling/Frustum;ZZ)V", at = @At("RETURN"), require = 1)
    private void zalveno$endSetup(CallbackInfo info) {
        if (zalveno$phaseTimings()) FramePhasePerformance.recordSetup(System.nanoTime() - zalveno$setupStart);
    }

    @Inject(method = "compileSections(Lnet/minecraft/client/Camera;)V", at = @At("HEAD"), require = 1)
    private void zalveno$beginCompile(CallbackInfo info) {
        zalveno$compileStart = System.nanoTime();
    }

    @Inject(method = "compileSections(Lnet/minecraft/client/Camera;)V", at = @At("RETURN"), require = 1)
    private void zalveno$endCompile(CallbackInfo info) {
        if (zalveno$phaseTimings()) FramePhasePerformance.recordCompile(System.nanoTime() - zalveno$compileStart);
    }

    @Inject(method = "renderSectionLayer(Lnet/minecraft/client/renderer/RenderType;DDDLorg/joml/Matrix4f;Lorg/joml/Matrix4f;)V", at = @At("HEAD"), require = 1)
    private void zalveno$beginTerrain(CallbackInfo info) {
        // This method can run more than once per frame, once per render type. The field is reused,
        // and each call is recorded on its own.
        zalveno$terrainStart = System.nanoTime();
    }

    @Inject(method = "renderSectionLayer(Lnet/minecraft/client/renderer/RenderType;DDDLorg/joml/Matrix4f;Lorg/joml/Matrix4f;)V", at = @At("RETURN"), require = 1)
    private void zalveno$endTerrain(CallbackInfo info) {
        if (zalveno$phaseTimings()) FramePhasePerformance.recordTerrain(System.nanoTime() - zalveno$terrainStart);
    }

    @Inject(method = "iterateVisibleBlockEntities(Ljava/util/function/Consumer;)V", at = @At("HEAD"), require = 1)
    private void zalveno$beginBlockEntities(CallbackInfo info) {
        // Covers the whole walk over visible block entities, including what the consumer passed in
        // does for each one.
        zalveno$blockEntityStart = System.nanoTime();
    }

    @Inject(method = "iterateVisibleBlockEntities(Ljava/util/function/Consumer;)V", at = @At("RETURN"), require = 1)
    private void zalveno$endBlockEntities(CallbackInfo info) {
        if (zalveno$phaseTimings()) FramePhasePerformance.recordBlockEntity(System.nanoTime() - zalveno$blockEntityStart);
    }
}
