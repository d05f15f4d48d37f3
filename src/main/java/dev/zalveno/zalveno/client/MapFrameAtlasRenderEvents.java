package dev.zalveno.zalveno.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Game-bus, client-only listener. The event fires once for each render stage, and only the stage
 * after entities draws the collected maps.
 */
@EventBusSubscriber(modid = "zalveno", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class MapFrameAtlasRenderEvents {
    private MapFrameAtlasRenderEvents() {}

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The maps collected while the entities were drawn, drawn once per frame after them. Their
        // poses are camera-relative, as the entities' were, and at this stage the model-view
        // already holds the camera rotation (the level renderer pushed it before the entities),
        // so nothing more goes on it.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            // An identity matrix, because nothing beyond the model-view already set is applied.
            MapFrameAtlasRenderer.INSTANCE.render(new Matrix4f());
        }
    }
}
