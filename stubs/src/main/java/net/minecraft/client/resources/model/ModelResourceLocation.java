// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelResourceLocation (not the real class): only what ZalveNo calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public record ModelResourceLocation(ResourceLocation id, String variant) {
    public static ModelResourceLocation vanilla(String path, String variant) {
        return new ModelResourceLocation(ResourceLocation.withDefaultNamespace(path), variant);
    }

    @Override
    public String toString() { return id + "#" + variant; }
}
