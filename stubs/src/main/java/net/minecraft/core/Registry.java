// Stand-in for Minecraft's net.minecraft.core.Registry (not the real class): only what ZalveNo calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

// A plain registry: values in registration order, each with its key and numeric id.
public class Registry<T> {
    private final List<T> byId = new ArrayList<>();
    private final Map<T, ResourceLocation> keys = new IdentityHashMap<>();

    public <V extends T> V register(ResourceLocation key, V value) {
        keys.put(value, key);
        byId.add(value);
        return value;
    }

    // -1 when the value is not registered.
    public int getId(T value) {
        return keys.containsKey(value) ? byId.indexOf(value) : -1;
    }

    public ResourceLocation getKey(T value) {
        return keys.get(value);
    }
}
