// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemRenderer (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ItemRenderer {
    /** Stands for the game's missing model: no quads, drawn the normal way. */
    private static final BakedModel MISSING_MODEL = new BakedModel() {
        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            return List.of();
        }

        @Override
        public boolean isCustomRenderer() {
            return false;
        }
    };

    private final ModelManager modelManager;

    public ItemRenderer(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    /** The item's inventory model from the model manager (the stand-in's Item prints its id path), else the missing model. */
    public BakedModel getModel(ItemStack stack, @Nullable Level level, @Nullable LivingEntity entity, int seed) {
        BakedModel model = modelManager.getModel(ModelResourceLocation.vanilla(stack.getItem().toString(), "inventory"));
        return model != null ? model : MISSING_MODEL;
    }

    /** Would draw the item model into the buffers; the stand-in draws nothing. */
    public void render(ItemStack stack, ItemDisplayContext displayContext, boolean leftHand, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay, BakedModel model) {
    }
}
