/*
 * When fastSectionUpload is on, replaces uploadSectionLayer: the upload is queued as a task on the
 * dispatcher's toUpload queue and a fresh future is returned at once. The future completes only
 * when some later drain of that queue runs the task, for example the budgeted drain in
 * UploadThrottle.
 */
package dev.zalveno.zalveno.mixin;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;

import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SectionRenderDispatcher.class)
public abstract class UploadBatching {

    static {
        ZalveNoEngine.MIXIN_UPLOAD = true;
    }

    @Shadow
    @Final
    private Queue<Runnable> toUpload;

    @Inject(method = "uploadSectionLayer(Lcom/mojang/blaze3d/vertex/MeshData;Lcom/mojang/blaze3d/vertex/VertexBuffer;)Ljava/util/concurrent/CompletableFuture;", at = @At("HEAD"), cancellable = true)
    private void zalveno$fastUpload(final MeshData meshData,
                                      final VertexBuffer buffer,
                                      final CallbackInfoReturnable<CompletableFuture<Void>> cir) {
        if (!ZalveNoEngine.isWorldLoaded()) {
            return;
        }

        if (!ModConfig.CLIENT.render.fastSectionUpload.get()) {
            return;
        }

        final CompletableFuture<Void> future = new CompletableFuture<>();
        this.toUpload.add(() -> {
            try {
                if (buffer.isInvalid()) {
                    // An invalid buffer cannot take the data, so the mesh is closed instead and
                    // the future still completes normally.
                    meshData.close();
                } else {
                    buffer.bind();
                    buffer.upload(meshData);
                    VertexBuffer.unbind();
                }
                future.complete(null);
            } catch (final Throwable t) {
                // Any failure is passed to the future rather than thrown into whatever is draining
                // the queue.
                future.completeExceptionally(t);
            }
        });

        // Setting the return value cancels the vanilla method, so the section layer is uploaded
        // only through the queued task.
        cir.setReturnValue(future);
    }
}
