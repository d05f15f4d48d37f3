// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Textures by location; a location asked for before it is registered gets a fresh texture. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixCounts = new HashMap<>();

    public TextureManager() {
    }

    public AbstractTexture getTexture(ResourceLocation location) {
        return byPath.computeIfAbsent(location, ignored -> new AbstractTexture());
    }

    /** Registers under minecraft:dynamic/NAME_N, N counting from 1 per name. */
    public ResourceLocation register(String name, DynamicTexture texture) {
        int n = prefixCounts.merge(name, 1, Integer::sum);
        ResourceLocation location = ResourceLocation.withDefaultNamespace("dynamic/" + name + "_" + n);
        byPath.put(location, texture);
        return location;
    }
}
