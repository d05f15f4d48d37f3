// Stand-in for Minecraft's net.minecraft.client.gui.MapRenderer (not the real class): only what ZalveNo calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapRenderer {
    public MapRenderer() {}

    /** Would draw the map on the GPU; does nothing here. */
    public void render(PoseStack poseStack, MultiBufferSource buffers, MapId mapId, MapItemSavedData mapData,
                       boolean active, int packedLight) {
    }
}
