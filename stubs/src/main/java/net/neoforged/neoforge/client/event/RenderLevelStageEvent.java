// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderLevelStageEvent (not the real class): only what ZalveNo calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final PoseStack poseStack;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack) {
        this.stage = stage;
        this.poseStack = poseStack;
    }

    public Stage getStage() {
        return stage;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    /**
     * Four stages as an enum; NeoForge's Stage is a class with more stages, such as
     * AFTER_SOLID_BLOCKS.
     */
    public enum Stage { AFTER_SKY, AFTER_ENTITIES, AFTER_PARTICLES, AFTER_LEVEL }
}
