// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries (not the real class): only what ZalveNo calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;

public final class BuiltInRegistries {
    // Filled by EntityType's constants when that class loads.
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>();

    private BuiltInRegistries() {}
}
