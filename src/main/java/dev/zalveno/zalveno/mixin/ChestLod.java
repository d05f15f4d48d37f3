/*
 * Cancels chest rendering when a cached line-of-sight check says the chest is hidden from the
 * player's eye. Results are kept per block position in two maps, one holding the visibility flag
 * and one holding the time it was measured. A static counter, reset in each 8 ms time bucket, caps
 * how many new checks run.
 */
package dev.zalveno.zalveno.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;
import dev.zalveno.zalveno.optim.BlockVision;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.ChestRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renderer-level chest visibility cull on the
 * {@code BlockEntityRenderer.render(BlockEntity,float,PoseStack,
 * MultiBufferSource,int,int)} entry point.
 *
 * A chest is culled only after {@link BlockVision#isBlocked} has reported it
 * occluded from the player's eye. Anything near the player or not yet checked
 * is rendered normally. Visibility rays are cast at most a few per frame
 * bucket and cached for 250ms.
 */
@Mixin(ChestRenderer.class)
public abstract class ChestLod {

    static {
        ZalveNoEngine.MIXIN_BE_LOD = true;
    }

    /**
     * VISIBLE and SEEN are written and removed together under the same packed block position, so
     * every flag has a timestamp.
     */
    private static final Map<Long, Boolean> VISIBLE = new ConcurrentHashMap<>();
    private static final Map<Long, Long> SEEN = new ConcurrentHashMap<>();
    /** Visibility-ray budget per ~8ms frame bucket. */
    private static final long BUCKET_NANOS = 8_000_000L;
    /**
     * The bucket and ray count are static, so the budget is shared by all chests rather than given
     * to each one.
     */
    private static long frameBucket = -1L;
    private static int raysThisFrame = 0;
    private static final long CACHE_MS = 250L;
    private static final int RAYS_PER_FRAME = 8;

    @Inject(method = "render(Lnet/minecraft/world/level/block/entity/BlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;II)V", at = @At("HEAD"), cancellable = true)
    private void zalveno$cullChest(BlockEntity blockEntity, float partialTicks, PoseStack poseStack,
                                     MultiBufferSource bufferSource, int packedLight, int packedOverlay,
                                     CallbackInfo ci) {
        if (!ZalveNoEngine.isWorldLoaded()) return;
        if (!ModConfig.CLIENT.chunkBuild.blockEntityOcclusion.get()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        long key = blockEntity.getBlockPos().asLong();
        long now = System.currentTimeMillis();

        // The near check runs before any cache or budget work, so chests close to the eye never
        // spend a ray.
        if (tooClose(mc, blockEntity)) return;
        // Cost governor: ~8 visibility rays per frame bucket
        long bucket = now / (BUCKET_NANOS / 1_000_000L);
        if (bucket != frameBucket) { frameBucket = bucket; raysThisFrame = 0; }

        Boolean cached = VISIBLE.get(key);
        Long seen = SEEN.get(key);
        // An expired entry is dropped, and this call renders the chest without casting a ray; the
        // next call finds no entry and measures afresh.
        if (seen != null && now - seen > CACHE_MS) {
            VISIBLE.remove(key);
            SEEN.remove(key);
            cached = null;
        } else if (cached == null && raysThisFrame < RAYS_PER_FRAME) {
            raysThisFrame++;
            Vec3 eye = mc.player.getEyePosition();
            BlockPos pos = blockEntity.getBlockPos();
            // The ray runs from the player's eye to the centre of the chest's block.
            boolean blocked = BlockVision.isBlocked(blockEntity.getLevel(),
                    eye.x, eye.y, eye.z, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            VISIBLE.put(key, !blocked);
            SEEN.put(key, now);
            cached = !blocked;
        }
        // else: no budget left this frame -> render
        if (cached != null && !cached) {
            // Reached only on a fresh or cached blocked result; a missing entry or an exhausted
            // budget leaves the chest rendered.
            ci.cancel();
        }
    }

    private static boolean tooClose(Minecraft mc, BlockEntity blockEntity) {
        Vec3 eye = mc.player.getEyePosition();
        BlockPos pos = blockEntity.getBlockPos();
        double dx = pos.getX() + 0.5 - eye.x;
        double dy = pos.getY() + 0.5 - eye.y;
        double dz = pos.getZ() + 0.5 - eye.z;
        // The minimum distance is squared to match the squared eye-to-centre distance, so no
        // square root is needed.
        double min = ModConfig.CLIENT.chunkBuild.chestOcclusionMinDistance.get();
        return dx * dx + dy * dy + dz * dz < min * min;
    }
}
