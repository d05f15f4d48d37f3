// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager (not the real class): only what ZalveNo calls.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.net.URL;

import net.minecraft.resources.ResourceLocation;

// Finds assets/<namespace>/<path> on the class path, as the game finds them in the mod jar.
public class ResourceManager {
    public Resource getResourceOrThrow(ResourceLocation location) throws FileNotFoundException {
        String name = "assets/" + location.getNamespace() + "/" + location.getPath();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = loader == null ? null : loader.getResource(name);
        if (url == null) url = ResourceManager.class.getClassLoader().getResource(name);
        if (url == null) throw new FileNotFoundException(location.toString());
        return new Resource(url);
    }
}
