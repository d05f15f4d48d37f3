// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapId (not the real class): only what ZalveNo calls.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
}
