/*
 * Hooks world rendering after entities are drawn and hands each frame to one of two blaze
 * renderers, chosen per frame by the blazeGpuInstancing setting.
 */
package dev.zalveno.zalveno.client;

import dev.zalveno.zalveno.Zalveno;
import dev.zalveno.zalveno.config.ModConfig;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = Zalveno.MODID, bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class BlazeBatchRenderEvents {
    private BlazeBatchRenderEvents() {}

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only the AFTER_ENTITIES stage is handled, and a frame without a pose stack is skipped
        // because the batch path draws with it.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || event.getPoseStack() == null) return;
        if (ModConfig.CLIENT.entities.blazeGpuInstancing.get()) {
            BlazeGpuRenderer.INSTANCE.render();
        } else {
            BlazeBatchRenderer.INSTANCE.render(event.getPoseStack());
        }
    }
}
