// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlasSprite (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer.texture;

/** A region of a texture atlas; the stand-in carries no pixels. */
public class TextureAtlasSprite {
}
