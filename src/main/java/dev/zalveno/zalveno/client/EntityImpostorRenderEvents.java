/*
 * Hooks the client's level render so impostor batches are drawn once per frame, after entities,
 * using the event's pose stack.
 */
package dev.zalveno.zalveno.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "zalveno", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class EntityImpostorRenderEvents {
	private EntityImpostorRenderEvents() {}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		// All other stages are ignored; without this check the batches would be drawn at every
		// stage.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
		PoseStack poseStack = event.getPoseStack();
		if (poseStack != null) EntityImpostorBatchRenderer.INSTANCE.render(poseStack);
	}
}
