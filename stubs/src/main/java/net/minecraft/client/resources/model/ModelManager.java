// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager (not the real class): only what ZalveNo calls.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

public class ModelManager {
    /** Baked models by location; empty unless a host fills it. */
    public final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();

    /**
     * Null when absent; Minecraft's gives the missing model.
     */
    public BakedModel getModel(ModelResourceLocation location) {
        return models.get(location);
    }
}
