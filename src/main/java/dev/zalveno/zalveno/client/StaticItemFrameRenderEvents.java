/*
 * Listens on the client game event bus for level render stage events, and at the stage after
 * entities calls the item-frame mesh cache's no-argument processAndRender; all other stages are
 * ignored.
 */
package dev.zalveno.zalveno.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "zalveno", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class StaticItemFrameRenderEvents {
    private StaticItemFrameRenderEvents() {}

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            StaticItemFrameMeshCache.INSTANCE.processAndRender();
        }
    }
}
