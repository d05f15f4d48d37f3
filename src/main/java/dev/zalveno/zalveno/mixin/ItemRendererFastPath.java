/*
 * Replaces ItemRenderer's model and quad drawing. While ItemFrameRenderContext is active, the
 * quads come from a per-model cache and go to ItemFrameVertexWriter. Otherwise quads are fetched
 * per face and then unsided, each with the random reseeded, and emitted through putBulkData. A
 * resource reload empties both this quad cache and the static item-frame mesh cache.
 */
package dev.zalveno.zalveno.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.zalveno.zalveno.client.StaticItemFrameMeshCache;
import dev.zalveno.zalveno.optim.ItemFrameQuadCache;
import dev.zalveno.zalveno.optim.ItemFrameRenderContext;
import dev.zalveno.zalveno.optim.ItemFrameVertexWriter;

import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FastColor;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemRenderer.class)
public abstract class ItemRendererFastPath
{
  /**
   * Each thread gets its own random, reseeded before every getQuads call.
   */
  private static final ThreadLocal<RandomSource> ZALVENO_RANDOM = ThreadLocal.withInitial(RandomSource::create);
  /**
   * Keyed by model identity, and filled only while an item-frame render is active.
   */
  @Unique
  private final IdentityHashMap<BakedModel, ItemFrameQuadCache> zalveno$frameQuads = new IdentityHashMap<>();

  @Shadow
  @Final
  private ItemColors itemColors;

  /**
   * Inside an item-frame render the cached lists are used; every other caller gets the per-face
   * lookup.
   */
  @Overwrite
  public void renderModelLists(
    final BakedModel model,
    final ItemStack stack,
    final int packedLight,
    final int packedOverlay,
    final PoseStack poseStack,
    final VertexConsumer vertexConsumer
  )
  {
    RandomSource random = ZALVENO_RANDOM.get();

    if (ItemFrameRenderContext.active())
    {
      ItemFrameQuadCache cache = zalveno$frameQuads.get(model);

      if (cache == null)
      {
        cache = ItemFrameQuadCache.build(model, random);
        zalveno$frameQuads.put(model, cache);

        // Once more than 2048 models are cached, the map is emptied and rebuilt on demand.
        if (zalveno$frameQuads.size() > 2048)
        {
          zalveno$frameQuads.clear();
        }
      }

      for (int index = 0; index < cache.size(); index++)
      {
        renderQuadList(poseStack, vertexConsumer, cache.list(index), stack, packedLight, packedOverlay);
      }
      // Returning here skips the per-face lookup below, so cached quads are not drawn twice.
      return;
    }

    for (Direction direction : Direction.values())
    {
      // Reseeding to the same value before every lookup makes each face see the same random
      // sequence, so models that pick variants randomly give the same quads on every call.
      random.setSeed(42L);
      List<BakedQuad> quads = model.getQuads(null, direction, random);
      renderQuadList(poseStack, vertexConsumer, quads, stack, packedLight, packedOverlay);
    }

    // Unsided quads are fetched last, after all six faces.
    random.setSeed(42L);
    List<BakedQuad> quads = model.getQuads(null, null, random);
    renderQuadList(poseStack, vertexConsumer, quads, stack, packedLight, packedOverlay);
  }

  /**
   * Emits each quad with its tint colour, through ItemFrameVertexWriter inside an item-frame
   * render and through putBulkData otherwise.
   */
  @Overwrite
  public void renderQuadList(
    final PoseStack poseStack,
    final VertexConsumer vertexConsumer,
    final List<BakedQuad> quads,
    final ItemStack stack,
    final int packedLight,
    final int packedOverlay
  )
  {
    boolean hasStack = !stack.isEmpty();
    PoseStack.Pose pose = poseStack.last();
    boolean fastStaticFrame = ItemFrameRenderContext.active();

    for (BakedQuad quad : quads)
    {
      // -1 has every channel at 255, so untinted quads are multiplied by 1.0 in each channel.
      int color = -1;

      // Tints are looked up only for non-empty stacks and tinted quads.
      if (hasStack && quad.isTinted())
      {
        color = itemColors.getColor(stack, quad.getTintIndex());
      }

      if (fastStaticFrame)
      {
        ItemFrameVertexWriter.write(pose, vertexConsumer, quad, color, packedLight, packedOverlay);
      }
      else
      {
        // Splits the ARGB colour into 0 to 1 floats; -1 gives 1.0 in every channel.
        float alpha = FastColor.ARGB32.alpha(color) / 255.0F;
        float red = FastColor.ARGB32.red(color) / 255.0F;
        float green = FastColor.ARGB32.green(color) / 255.0F;
        float blue = FastColor.ARGB32.blue(color) / 255.0F;
        vertexConsumer.putBulkData(pose, quad, red, green, blue, alpha, packedLight, packedOverlay);
      }
    }
  }

  /**
   * Runs after the vanilla reload so cached quads from old models are not reused.
   */
  @Inject(method = "onResourceManagerReload(Lnet/minecraft/server/packs/resources/ResourceManager;)V", at = @At("TAIL"), require = 1)
  private void zalveno$clearModelQuadCache(final ResourceManager resourceManager, final CallbackInfo callback)
  {
    zalveno$frameQuads.clear();
    StaticItemFrameMeshCache.INSTANCE.clear();
  }
}
