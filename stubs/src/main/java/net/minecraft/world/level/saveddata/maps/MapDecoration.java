// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapDecoration (not the real class): only what ZalveNo calls.
package net.minecraft.world.level.saveddata.maps;

// A marker on a map; renderOnFrame: whether it is also drawn when the map hangs in a frame (players are, banners are not).
public record MapDecoration(boolean renderOnFrame) {
}
