// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem (not the real class): only what ZalveNo calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.shaders.FogShape;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/** Render state kept as plain fields; nothing here touches the GPU. */
public class RenderSystem {
    private static volatile Thread renderThread;
    private static final Queue<RenderCall> recordingQueue = new ConcurrentLinkedQueue<>();
    private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);
    private static final Matrix4f modelViewMatrix = new Matrix4f();
    private static final Matrix4f projectionMatrix = new Matrix4f();
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final float[] shaderFogColor = {0.0F, 0.0F, 0.0F, 0.0F};
    /**
     * Fixed in this stub; Minecraft changes fog start, end and shape through its setters.
     */
    private static final float shaderFogStart = 0.0F;
    private static final float shaderFogEnd = 1.0F;
    private static final FogShape shaderFogShape = FogShape.SPHERE;
    private static ShaderInstance shader;

    private RenderSystem() {
    }

    /** Makes the calling thread the render thread (the game does this at start-up). */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) {
            throw new IllegalStateException("Rendersystem called from wrong thread");
        }
    }

    /** Queued for the render thread; the stand-in never replays the queue. */
    public static void recordRenderCall(RenderCall call) {
        recordingQueue.add(call);
    }

    // GL state switches: no GPU here, so they do nothing.
    public static void enableDepthTest() {
    }

    public static void depthMask(boolean flag) {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void activeTexture(int texture) {
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        // Calls the supplier at once on any thread; Minecraft queues it when off the render
        // thread.
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static Matrix4fStack getModelViewStack() {
        return modelViewStack;
    }

    /** Copies the model-view stack's top into the model-view matrix. */
    public static void applyModelViewMatrix() {
        modelViewMatrix.set(modelViewStack);
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    public static float[] getShaderFogColor() {
        return shaderFogColor;
    }

    public static float getShaderFogStart() {
        return shaderFogStart;
    }

    public static float getShaderFogEnd() {
        return shaderFogEnd;
    }

    public static FogShape getShaderFogShape() {
        return shaderFogShape;
    }
}
