/*
 * Keeps MapRevisionTracker in step with the map renderer. Each map texture update bumps that map's
 * revision before vanilla handles it, and a renderer data reset clears all revisions.
 */
package dev.zalveno.zalveno.mixin;

import dev.zalveno.zalveno.optim.MapRevisionTracker;

import net.minecraft.client.gui.MapRenderer;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MapRenderer.class)
public abstract class MapRendererRevisionHook
{
  @Inject(
    method = "update(Lnet/minecraft/world/level/saveddata/maps/MapId;Lnet/minecraft/world/level/saveddata/maps/MapItemSavedData;)V",
    at = @At("HEAD"),
    require = 1
  )
  private void zalveno$invalidateMapMeshes(final MapId mapId, final MapItemSavedData mapData, final CallbackInfo callback)
  {
    // Runs at HEAD, so the revision changes before the map texture is refreshed.
    MapRevisionTracker.bump(mapId.id());
  }

  /**
   * Clearing here drops every revision when the renderer discards its map data.
   */
  @Inject(method = "resetData()V", at = @At("HEAD"), require = 1)
  private void zalveno$clearMapRevisions(final CallbackInfo callback)
  {
    MapRevisionTracker.clear();
  }
}
