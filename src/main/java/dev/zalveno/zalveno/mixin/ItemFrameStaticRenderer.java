/*
 * Draws item frames through a cached path in place of the rest of the vanilla item-frame render,
 * while keeping the base entity render call. The HEAD hook decides once per call whether this
 * frame qualifies and stores that in a flag. The hook after the base render call reads the flag,
 * draws the frame mesh from per-model quad caches and draws maps through the atlas collector or
 * the map renderer. Items are drawn through a model cache keyed by entity id, and then the rest of
 * the vanilla method is cancelled. The TAIL hook clears the flag, and timings and cache hits go to
 * LobbyRenderPerformance.
 */
package dev.zalveno.zalveno.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.zalveno.zalveno.client.MapFrameAtlasRenderer;
import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;
import dev.zalveno.zalveno.optim.FrameModelQuadCache;
import dev.zalveno.zalveno.optim.ItemFrameModelCacheEntry;
import dev.zalveno.zalveno.optim.ItemFrameRenderContext;
import dev.zalveno.zalveno.optim.ItemFrameVertexWriter;
import dev.zalveno.zalveno.optim.LobbyRenderPerformance;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.IdentityHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemFrameRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemFrameRenderer.class)
public abstract class ItemFrameStaticRenderer
{
  /**
   * The four frame model variants are picked by whether the frame glows and whether it holds a
   * map, so the right block model is fetched without building locations per call.
   */
  private static final ModelResourceLocation FRAME = ModelResourceLocation.vanilla("item_frame", "map=false");
  private static final ModelResourceLocation MAP_FRAME = ModelResourceLocation.vanilla("item_frame", "map=true");
  private static final ModelResourceLocation GLOW_FRAME = ModelResourceLocation.vanilla("glow_item_frame", "map=false");
  private static final ModelResourceLocation GLOW_MAP_FRAME = ModelResourceLocation.vanilla("glow_item_frame", "map=true");
  @Shadow
  @Final
  private ItemRenderer itemRenderer;
  @Shadow
  @Final
  private BlockRenderDispatcher blockRenderer;
  /**
   * Holds one entry per frame entity id: a copy of the last stack seen, its hash and the resolved
   * item model.
   */
  @Unique
  private final Int2ObjectOpenHashMap<ItemFrameModelCacheEntry> zalveno$itemModels = new Int2ObjectOpenHashMap<>();
  /**
   * Keyed by object identity, so each distinct baked frame model object gets its own quad cache.
   */
  @Unique
  private final IdentityHashMap<BakedModel, FrameModelQuadCache> zalveno$frameModels = new IdentityHashMap<>();
  /**
   * Each render thread gets its own random, which is passed to quad cache building.
   */
  @Unique
  private static final ThreadLocal<RandomSource> ZALVENO_RANDOM = ThreadLocal.withInitial(RandomSource::create);
  /**
   * Carries the HEAD decision to the later hooks of the same render call. HEAD recomputes it on
   * every call, so a value left over from a cancelled call, where TAIL never runs, is overwritten
   * before anyone reads it.
   */
  @Unique
  private boolean zalveno$replaceVisual;

  @Inject(
    method = "render(Lnet/minecraft/world/entity/decoration/ItemFrame;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
    at = @At("HEAD"),
    require = 1
  )
  private void zalveno$prepare(final ItemFrame frame, final float yaw, final float partialTick, final PoseStack poseStack, final MultiBufferSource buffers, final int packedLight, final CallbackInfo callback)
  {
    // Both conditions are checked before any drawing, so the choice is fixed before the base
    // entity render runs.
    zalveno$replaceVisual = ZalveNoEngine.isWorldLoaded() && zalveno$eligible(frame);
  }

  /**
   * Runs right after the base entity render call returns, so whatever that call draws is kept and
   * only the frame and contents drawing is taken over.
   */
  @Inject(
    method = "render(Lnet/minecraft/world/entity/decoration/ItemFrame;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
    at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;render(Lnet/minecraft/world/entity/Entity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V", shift = At.Shift.AFTER),
    cancellable = true,
    require = 1
  )
  private void zalveno$renderStaticVisual(final ItemFrame frame, final float yaw, final float partialTick, final PoseStack poseStack, final MultiBufferSource buffers, final int packedLight, final CallbackInfo callback)
  {
    if (!zalveno$replaceVisual)
    {
      return;
    }

    // If any error is thrown, cancel is never reached and the vanilla method goes on to draw the
    // frame itself; the flag is dropped for the rest of this call.
    try
    {
      long start = System.nanoTime();
      zalveno$renderVisual(frame, partialTick, poseStack, buffers, packedLight);
      LobbyRenderPerformance.itemFrame(System.nanoTime() - start);
      // Cancelling here skips the vanilla frame and item drawing, which would otherwise draw
      // everything a second time.
      callback.cancel();
    }
    catch (Throwable ignored)
    {
      zalveno$replaceVisual = false;
    }
  }

  @Inject(
    method = "render(Lnet/minecraft/world/entity/decoration/ItemFrame;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
    at = @At("TAIL"),
    require = 1
  )
  private void zalveno$finish(final ItemFrame frame, final float yaw, final float partialTick, final PoseStack poseStack, final MultiBufferSource buffers, final int packedLight, final CallbackInfo callback)
  {
    zalveno$replaceVisual = false;
  }

  /**
   * Returns false for frames that must take the vanilla path: beyond the configured distance,
   * holding an animated item, or holding an item whose model uses a custom renderer.
   */
  @Unique
  private boolean zalveno$eligible(final ItemFrame frame)
  {
    double distance = ModConfig.CLIENT.entities.itemFrameDistance.get();
    LocalPlayer player = Minecraft.getInstance().player;

    // A distance of zero or less turns the limit off. Squared values are compared, so a distance
    // of 32 rejects frames farther than 1024 in squared blocks.
    if (distance > 0.0 && player != null && frame.distanceToSqr(player) > distance * distance)
    {
      return false;
    }

    ItemStack stack = frame.getItem();

    // Compass, recovery compass and clock models change every frame with world state, so caching by
    // stack would freeze them.
    if (stack.is(Items.COMPASS) || stack.is(Items.RECOVERY_COMPASS) || stack.is(Items.CLOCK))
    {
      return false;
    }

    if (!stack.isEmpty())
    {
      // Models flagged as custom renderers are not drawn from plain quads, so the cached quad path
      // cannot stand in for them.
      BakedModel itemModel = itemRenderer.getModel(stack, frame.level(), null, frame.getId());

      if (itemModel.isCustomRenderer())
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Follows the vanilla pose sequence: offset toward the wall, rotate to the frame's facing, draw
   * the frame mesh, then push forward and rotate for the contents. The outer push and pop keep the
   * caller's pose stack unchanged.
   */
  @Unique
  private void zalveno$renderVisual(final ItemFrame frame, final float partialTick, final PoseStack poseStack, final MultiBufferSource buffers, final int packedLight)
  {
    Direction direction = frame.getDirection();

    poseStack.pushPose();
    poseStack.translate(-direction.getStepX() * 0.3F, 0.25F, -direction.getStepZ() * 0.3F);
    // The two translates add up along the facing axis; for a frame facing east the x offset is
    // -0.3 + 0.46875 = 0.16875.
    poseStack.translate(direction.getStepX() * 0.46875F, direction.getStepY() * 0.46875F, direction.getStepZ() * 0.46875F);
    poseStack.mulPose(Axis.XP.rotationDegrees(frame.getXRot()));
    poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - frame.getYRot()));

    boolean invisible = frame.isInvisible();
    ItemStack stack = frame.getItem();

    if (!invisible)
    {
      poseStack.pushPose();
      // The block model spans 0 to 1, so this shift centres it on the current origin.
      poseStack.translate(-0.5F, -0.5F, -0.5F);

      BakedModel frameModel = blockRenderer.getBlockModelShaper().getModelManager()
        .getModel(zalveno$frameModel(frame, stack));

      zalveno$writeFrameMesh(
        frameModel, poseStack.last(),
        buffers.getBuffer(Sheets.solidBlockSheet()), packedLight
      );
      poseStack.popPose();
    }

    if (!stack.isEmpty())
    {
      MapItemSavedData mapData = MapItem.getSavedData(stack, frame.level());
      // The contents sit at z 0.5 when the frame mesh is hidden and at 0.4375 when it is drawn.
      poseStack.translate(0.0F, 0.0F, invisible ? 0.5F : 0.4375F);

      // Maps turn in 90-degree steps and items in 45-degree steps. With rotation 5, a map uses 5 %
      // 4 * 2 = 2, which is 90 degrees, and an item uses 5, which is 225 degrees.
      int rotationAmount = mapData != null ? frame.getRotation() % 4 * 2 : frame.getRotation();
      poseStack.mulPose(Axis.ZP.rotationDegrees(rotationAmount * 45.0F));

      if (mapData != null)
      {
        poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));
        // A scale of 1/128 fits the 128-unit map canvas into one block, and the translate by -64
        // centres it.
        poseStack.scale(0.0078125F, 0.0078125F, 0.0078125F);
        poseStack.translate(-64.0F, -64.0F, -1.0F);

        // Glow frames light the map with a fixed packed light value instead of the world light
        // passed in.
        int mapPackedLight = frame.getType() == EntityType.GLOW_ITEM_FRAME ? 15728850 : packedLight;

        MapId mapId = frame.getFramedMapId(stack);
        // The atlas collector gets the first try. When there is no map id, or the collector
        // returns false, the regular map renderer draws the map.
        if (mapId == null || !MapFrameAtlasRenderer.INSTANCE.collect(poseStack, mapId, mapData, mapPackedLight))
        {
          Minecraft.getInstance().gameRenderer.getMapRenderer().render(poseStack, buffers, mapId, mapData, true, mapPackedLight);
        }
      }
      // A filled map whose data has not arrived yet draws nothing, as in vanilla.
      else if (frame.getFramedMapId(stack) == null)
      {
        // Glow frames use a fixed packed light value for items as well, which differs from the one
        // used for maps.
        int itemPackedLight = frame.getType() == EntityType.GLOW_ITEM_FRAME ? 15728880 : packedLight;

        poseStack.scale(0.5F, 0.5F, 0.5F);

        BakedModel itemModel = zalveno$itemModel(frame, stack);
        // While this context is active, ItemRenderer's quad methods take the cached frame path.
        // The finally block ends the context even if rendering throws, so later item rendering is
        // not affected.
        ItemFrameRenderContext.begin();
        try
        {
          itemRenderer.render(stack, ItemDisplayContext.FIXED, false, poseStack, buffers, itemPackedLight, OverlayTexture.NO_OVERLAY, itemModel);
        }
        finally
        {
          ItemFrameRenderContext.end();
        }
      }
    }

    poseStack.popPose();
  }

  /**
   * Map items get the map variant of the frame, and glow frames get the glow variant.
   */
  @Unique
  private ModelResourceLocation zalveno$frameModel(final ItemFrame frame, final ItemStack stack)
  {
    boolean glow = frame.getType() == EntityType.GLOW_ITEM_FRAME;

    if (stack.getItem() instanceof MapItem)
    {
      return glow ? GLOW_MAP_FRAME : MAP_FRAME;
    }

    return glow ? GLOW_FRAME : FRAME;
  }

  /**
   * Resolves the item model for this frame, reusing the cached one when the stored stack still
   * matches.
   */
  @Unique
  private BakedModel zalveno$itemModel(final ItemFrame frame, final ItemStack stack)
  {
    int signature = stack.hashCode();
    ItemFrameModelCacheEntry cached = zalveno$itemModels.get(frame.getId());

    // The hash is a cheap first check, and ItemStack.matches confirms that item, count and
    // components are equal before the cached model is reused.
    if (cached != null && cached.signature() == signature && ItemStack.matches(cached.stack(), stack))
    {
      LobbyRenderPerformance.itemFrameCacheHit();
      return cached.model();
    }

    BakedModel resolved = itemRenderer.getModel(stack, frame.level(), null, frame.getId());
    // Stores a copy so that later changes to the frame's live stack cannot alter the stored
    // comparison key.
    zalveno$itemModels.put(frame.getId(), new ItemFrameModelCacheEntry(stack.copy(), signature, resolved));

    // Once more than 2048 frames have entries, the whole map is emptied and entries are rebuilt on
    // demand.
    if (zalveno$itemModels.size() > 2048)
    {
      zalveno$itemModels.clear();
    }

    return resolved;
  }

  /**
   * Builds the quad cache for a frame model the first time it is seen, then writes every cached
   * quad with the given light.
   */
  @Unique
  private void zalveno$writeFrameMesh(final BakedModel model, final PoseStack.Pose pose, final VertexConsumer vertexConsumer, final int packedLight)
  {
    FrameModelQuadCache cache = zalveno$frameModels.get(model);

    if (cache == null)
    {
      cache = FrameModelQuadCache.build(model, ZALVENO_RANDOM.get());
      zalveno$frameModels.put(model, cache);

      // Once more than 32 models are cached, the map is emptied and rebuilt on demand.
      if (zalveno$frameModels.size() > 32)
      {
        zalveno$frameModels.clear();
      }
    }

    for (int index = 0; index < cache.size(); index++)
    {
      for (BakedQuad quad : cache.list(index))
      {
        ItemFrameVertexWriter.writeBlock(pose, vertexConsumer, quad, packedLight);
      }
    }
  }
}
