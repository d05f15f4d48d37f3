// Stand-in for NeoForge's net.neoforged.fml.ModContainer (not the real class): only what ZalveNo calls.
package net.neoforged.fml;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }

    /** Loads (or writes with defaults) config/<modid>-<type>.toml into the spec. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        spec.load(FMLPaths.CONFIGDIR.get().resolve(modId + "-" + type.extension() + ".toml"));
    }
}
